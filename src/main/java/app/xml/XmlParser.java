package app.xml;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.xml.NodeName.ElementName;
import lombok.SneakyThrows;

public class XmlParser {

    /**
     * Checks that the root element has the given name, then parses its children.
     * @see NodeName.ElementName
     */
    public static int parseDocument(Document d, String elementName, List<FileEntry> list) throws XmlException {
        Element root = d.getDocumentElement();
        // The root name check ignores case, matching how ElementName compares child names.
        if (!root.getNodeName().equalsIgnoreCase(elementName))
            throw new XmlException();
        return parseChildren(root, list);
    }

    /**
     * Adds an entry for each "file" child element to the list and returns
     * the value of the "amount" child element, or 0 if there is none.
     */
    private static int parseChildren(Node parent, List<FileEntry> list) {
        NodeList childNodes = parent.getChildNodes();
        int count = 0;
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            // Text, comment and whitespace nodes are skipped so only elements are matched.
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (ElementName.file.matches(node)) {
                try {
                    // A file entry that fails to build is logged and dropped; the remaining
                    // children are still parsed.
                    list.add(new FileEntry(node));
                } catch (XmlException e) {
                    e.printStackTrace();
                }
            }
            else {
                if (ElementName.amount.matches(node))
                    count = Integer.valueOf(node.getTextContent().trim());
            }
        }
        return count;
    }

    /**
     * Returns the {@link Enum} constant of the given {@link Class} whose name matches
     * the trimmed value, ignoring case.
     */
    @SneakyThrows
    public static <E extends Enum<E>> E findEnumConstant(Class<E> clazz, String value) {
        // Null value throws NullPointerException here.
        String enumName = value.trim();
        for (E e : clazz.getEnumConstants()) {
            if (e.toString().equalsIgnoreCase(enumName))
                return e;
        }
        // SneakyThrows lets this checked exception escape without a throws clause.
        throw new XmlException();
    }

    public static class XmlException extends Exception {}
}
