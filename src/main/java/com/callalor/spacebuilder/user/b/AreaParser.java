/*
 * Parses an area XML stream with dom4j into a tree of AreaBean objects. parseAreas turns each
 * child of the root into a bean through parseArea, which recurses into nested elements and adds
 * their beans to the list that getSubBeans returns. The entity resolver hands back an empty input
 * for any external entity, so none is fetched.
 */
package com.callalor.spacebuilder.user.b;

import com.callalor.spacebuilder.core.bean.AreaBean;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 
 * 解析地区信息xml文件的公用类
 *
 */
public class AreaParser {
	/**
	 * 解析地区信息xml文件，返回地区数据集合
	 * @param inputstream 地区信息xml文件的输入流
	 * @return 地区数据集合
	 */
	public static List<AreaBean> parseAreas(InputStream inputstream) {
		SAXReader reader = new SAXReader();
		// 不加载外部实体
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		List<AreaBean> areas = new ArrayList<AreaBean>();
		Document doc;
		try {
			doc = reader.read(inputstream);
			Element rootEle = doc.getRootElement();
			List<Element> eleAreas = rootEle.elements();
			AreaBean area = null;
			for (Element element : eleAreas) {
				area = parseArea(element);
				areas.add(area);
			}
			return areas;
		} catch (DocumentException e) {
			// reader.read is the only call here that throws DocumentException, so on a read
			// failure nothing has been added and an empty list is returned.
			e.printStackTrace();
		}
		return areas;
	}
	/**
	 * 获取指定地区的第一级子地区数据集合
	 * @param area 指定地区
	 * @return 指定地区的子地区数据集合
	 */
	public static List<AreaBean> getSubAreas(AreaBean area) {
		return area.getSubBeans();
	}

	private static AreaBean parseArea(Element eleArea) {
		AreaBean area = new AreaBean();
		// An element not named Area, in any letter case, yields a bean with no code or name, and
		// its children are not read.
		if (eleArea.getName().equalsIgnoreCase("Area")) {
			area.setAreaCode(eleArea.attributeValue("AreaCode"));
			area.setAreaName(eleArea.attributeValue("AreaName"));

			List<Element> subAreaEles = eleArea.elements();
			if (subAreaEles != null && subAreaEles.size() > 0) {
				List<AreaBean> subAreas = area.getSubBeans();
				for (Element subAreaEle : subAreaEles) {
					AreaBean subAreaBean = parseArea(subAreaEle);
					subAreas.add(subAreaBean);
				}
				return area;
			}
		}
		return area;
	}
}
