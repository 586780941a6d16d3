/*
 * One region node in a tree: a code, a name and the list of child regions.
 */
package com.callalor.spacebuilder.core.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区，含下一级地区
 */
public class AreaBean {

	private String areaCode;

	private String areaName;

	/**
	 * Final and created up front; getSubBeans returns this same list, so changes made through it
	 * alter the node.
	 */
	private final List<AreaBean> subBeans = new ArrayList<AreaBean>();

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public List<AreaBean> getSubBeans() {
		return subBeans;
	}
}
