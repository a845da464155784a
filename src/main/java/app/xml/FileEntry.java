/*
 * Builds one listing entry from a file element. NodeBinder's constructor calls bind, which copies
 * each matching child's trimmed text into the fields. The constructor then rejects an element that
 * lacks a name, format or time child with XmlException. Equality and hashing rest on the path
 * alone.
 */
package app.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.xml.NodeName.AttributeName;
import app.xml.XmlParser.XmlException;
import lombok.SneakyThrows;

/**
 * A "file" element of the camera's listing; two entries with the same path are equal.
 */
public class FileEntry extends NodeBinder {

    public enum Format {
        all, jpeg, jpg, mov, mp4, avi, ts, mkv
    }

    // Bound fields get no initialisers: bind runs from NodeBinder's constructor, before they would.
    public String path;
    public Format format;
    public long size;
    public String date;
    public boolean selected;

    /**
     * Size is not checked here, so an element without a size child keeps 0.
     */
    public FileEntry(Node node) throws XmlException {
        super(node);
        if (path == null || format == null || date == null)
            throw new XmlException();
    }

    @Override
    @SneakyThrows
    protected void bind(Node root) {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String text = child.getTextContent().trim();
            // A repeated child overwrites the value taken from an earlier one.
            if (AttributeName.name.matches(child)) {
                path = text;
            } else if (AttributeName.format.matches(child)) {
                format = XmlParser.findEnumConstant(Format.class, text);
            } else if (AttributeName.size.matches(child)) {
                try {
                    size = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    // @SneakyThrows lets this checked exception leave bind, which does not declare
                    // it, and so make the constructor fail.
                    throw new XmlException();
                }
            } else if (AttributeName.time.matches(child)) {
                date = text;
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileEntry && path.equals(((FileEntry) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
