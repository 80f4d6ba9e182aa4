package net.gartania.engine.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.zalrovia.templatedefine.compile.HtmlPaginationScan;

class PaginationHtmlUnitTest {

    /** A compiled pagination unit whose HTML has no recognised span stores an index area without the blank line. */
    @Test
    void indexAreaWithoutBlankLineGivesNoTokens() throws Exception {
        String content = "<div>第1页</div>";
        HtmlPaginationScan scan = new HtmlPaginationScan();
        scan.setContent(content);
        PaginationHtmlUnit unit = new PaginationHtmlUnit();
        unit.setContent(content, scan.getTargetContent(), 1);
        assertEquals(0, unit.getToken().size());
    }
}
