/*
 * Base for types that fill themselves from a DOM node when constructed.
 */
package app.xml;

import org.w3c.dom.Node;

public abstract class NodeBinder {

    protected NodeBinder(Node root) {
        if (root != null)
            bind(root);
    }

    /**
     * Runs inside this constructor, before subclass field initializers.
     */
    protected abstract void bind(Node root);
}
