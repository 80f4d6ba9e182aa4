/*
 * Parses item unit templates with ItemUnitParser and renders them against a root with three
 * children, checking DO WHILE bounds, spaced variable tags and text after the loop. A bound of
 * (0,0) renders all three children and (0,2) only the first two, and a parsed tree keeps its bound
 * across renders.
 */
package net.gartania.engine.control.unit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import net.gartania.engine.common.ItemNode;
import net.gartania.engine.node.context.ItemContext;
import net.gartania.engine.node.el.SimpleNode;

class ItemUnitParserTest {

    /**
     * The root has children A, B and C in that order, and each render builds the tree afresh.
     */
    private static ItemNode tree() {
        ItemNode root = new ItemNode();
        root.setName("根");
        for (String name : new String[] { "A", "B", "C" }) {
            ItemNode child = new ItemNode();
            child.setName(name);
            root.add(child);
        }
        return root;
    }

    private static String render(SimpleNode node) throws Exception {
        StringWriter w = new StringWriter();
        // Every render gets a new ItemContext, as a separate request would, with null as its
        // second argument.
        node.render(new ItemContext(tree(), null), w, "UTF-8");
        return w.toString();
    }

    /** A column unit as ItemList renders it: one cached tree, a new ItemContext per request. */
    @Test
    void doWhileLoopsOverItems() throws Exception {
        SimpleNode all = new ItemUnitParser().parse(new StringReader(
                "<ul><%DO WHILE (0,0)%><li><%name%></li><%LOOP%></ul>"));
        // (0,0) walks every child.
        assertEquals("<ul><li>A</li><li>B</li><li>C</li></ul>", render(all));

        SimpleNode firstTwo = new ItemUnitParser().parse(new StringReader(
                "<ul><%DO WHILE (0,2)%><li><%name%></li><%LOOP%></ul>"));
        // (0,2) stops after the second child.
        assertEquals("<ul><li>A</li><li>B</li></ul>", render(firstTwo));
        assertEquals("<ul><li>A</li><li>B</li></ul>", render(firstTwo)); // bound kept for the next request
    }

    @Test
    void spacedVariableAndLastCharacter() throws Exception {
        SimpleNode node = new ItemUnitParser().parse(new StringReader(
                "<%DO WHILE (0,0)%><% name %>,<%LOOP%>."));
        // The spaces inside the tag are ignored, and the period after LOOP, the template's last
        // character, is still written.
        assertEquals("A,B,C,.", render(node));
    }
}
