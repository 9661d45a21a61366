/*
 * Stand-in for the platform's reader of the XML configuration: the component entries, no more.
 */
package org.welvelix.container.configuration;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;

/**
 * Registers in a container the components of a configuration file: its key (the type by default), its
 * implementation type and its init parameters.
 */
public final class ConfigurationReader {

  private ConfigurationReader() {
  }

  /**
   * Reads the configuration file at this classpath path from every jar that holds one, in classpath order.
   */
  public static void load(ExoContainer container, ClassLoader loader, String path) {
    try {
      for (URL url : Collections.list(loader.getResources(path))) {
        try (InputStream stream = url.openStream()) {
          Element configuration = DocumentBuilderFactory.newInstance()
                                                        .newDocumentBuilder()
                                                        .parse(stream)
                                                        .getDocumentElement();
          // Only components are read here: the platform's reader also takes imports, external
          // component plugins, and object-param and values-param entries.
          for (Element component : children(configuration, "component")) {
            String type = text(component, "type");
            String key = text(component, "key");
            container.registerComponentImplementation(key == null ? type : key,
                                                      Class.forName(type, true, loader),
                                                      initParams(component));
          }
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("The configuration " + path + " can't be read", e);
    }
  }

  private static InitParams initParams(Element component) {
    List<Element> initParams = children(component, "init-params");
    if (initParams.isEmpty()) {
      return null;
    }
    InitParams params = new InitParams();
    for (Element element : children(initParams.get(0), "value-param")) {
      ValueParam param = new ValueParam();
      param.setName(text(element, "name"));
      param.setValue(text(element, "value"));
      params.addParam(param);
    }
    for (Element element : children(initParams.get(0), "properties-param")) {
      PropertiesParam param = new PropertiesParam();
      param.setName(text(element, "name"));
      for (Element property : children(element, "property")) {
        param.setProperty(property.getAttribute("name"), property.getAttribute("value"));
      }
      params.addParam(param);
    }
    return params;
  }

  private static String text(Element parent, String name) {
    List<Element> elements = children(parent, name);
    return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> elements = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && element.getTagName().equals(name)) {
        elements.add(element);
      }
    }
    return elements;
  }

}
