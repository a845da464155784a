/*
 * Lists the element and attribute names the XML reader recognizes; each constant tests a DOM
 * node's name against its own.
 */
package app.xml;

import org.w3c.dom.Node;

public interface NodeName {

    enum ElementName implements NodeName {
        file,
        amount;

        public boolean matches(Node node) {
            // Ignores case, so "FILE" and "File" both match file.
            return node.getNodeName().equalsIgnoreCase(this.name());
        }
    }

    enum AttributeName implements NodeName {
        name,
        format,
        size,
        attr,
        time;

        public boolean matches(Node node) {
            return node.getNodeName().equalsIgnoreCase(this.name());
        }
    }
}
