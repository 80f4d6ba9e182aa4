package net.gartania.engine.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import net.gartania.engine.node.context.CommonContext;
import net.gartania.engine.node.el.SimpleNode;

class TemplateNodeParserTest {

    /** A compiled form body: outputs, an if / else if / else whose braces span tags, a method call,
     *  an assignment with arithmetic, print, a missing field left bare, and "%>" in plain HTML. */
    private static final String TEMPLATE = "<td width=100%><%=title%>:"
            + "<%if(!name.startsWith(\"张\")){%>外人<%}else if(age >= 18 && age < 60){%>成人<%=name%>"
            + "<%}else{%>其他<%}%>\r\n"
            + "<% n = age * 2 + 1\r\nprint(\"n=\" + n) %>|<%if(F_x==3){print(\" selected\")}%>|<%F_missing%>|</td>";

    @Test
    void rendersOutputsBranchesAndMethodCalls() throws Exception {
        SimpleNode root = new TemplateNodeParser().parse(TEMPLATE);

        CommonContext adult = new CommonContext();
        adult.put("title", "表");
        adult.put("name", "张三");
        adult.put("age", Integer.valueOf(30));
        adult.put("F_x", "3");
        StringWriter w = new StringWriter();
        root.render(adult, w, "UTF-8");
        assertEquals("<td width=100%>表:成人张三\r\nn=61| selected||</td>", w.toString());

        // same (cached) tree, another request, rendered to a stream as OutputParser does
        CommonContext other = new CommonContext();
        other.put("name", "李四");
        other.put("age", Integer.valueOf(70));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        root.render(other, out, "UTF-8");
        assertEquals("<td width=100%>:外人\r\nn=141|||</td>", out.toString("UTF-8"));

        CommonContext elderly = new CommonContext();
        elderly.put("name", "张五");
        elderly.put("age", Integer.valueOf(70));
        w = new StringWriter();
        new TemplateNodeParser().parse("<%if(age < 60){%>a<%}else if(age < 65){%>b<%}else{%>c<%}%>")
                .render(elderly, w, "UTF-8");
        assertEquals("c", w.toString());
    }

    /** A method argument missing from the context is passed as null, on the first call too. */
    @Test
    void methodCallWithNullArgument() throws Exception {
        CommonContext c = new CommonContext();
        c.put("name", "张三");
        StringWriter w = new StringWriter();
        new TemplateNodeParser().parse("<%if(name.equalsIgnoreCase(F_missing)){%>同<%}else{%>异<%}%>")
                .render(c, w, "UTF-8");
        assertEquals("异", w.toString());
    }

    /** ViewScanner lets these surface as the compile error: exceptions, never Errors. */
    @Test
    void syntaxErrorsAreExceptions() {
        String[] bad = {
            "<div><%if(a){%>x",          // block never closed
            "<div><%if(a){%>x<%}",       // tag never closed
            "<%=F_x",                    // output never closed
            "<%if(a){ <%}%>",            // tag opened inside a tag
            "a<%}%>b",                   // stray brace
            "<%x = 1 ; y = 2%>",         // unknown character
            "<%print(\"abc)%>",          // string never closed
            "<%if(a > ){%><%}%>",        // missing operand
        };
        for (String text : bad) {
            Exception e = assertThrows(Exception.class, () -> new TemplateNodeParser().parse(text), text);
            assertTrue(e.getMessage().startsWith("第1行"), e.getMessage());
        }
    }
}
