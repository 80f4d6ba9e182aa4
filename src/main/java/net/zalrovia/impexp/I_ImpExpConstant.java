package net.zalrovia.impexp;

/**
 * <p>导入导出的分类定义</p>
 * Each row is {section tag of the XML file, class that exports and imports that section}. Callers
 * pass the row number plus one as a fixed type (ExportImport.add), so the row order is fixed: 1
 * tables, 2 table fields, 3 template classes, 4 templates, 5 query-list classes, 6 query lists,
 * 7 HTML-unit classes, 8 HTML units, 9 codes, 10 code classes. Sections are written in this
 * order, so classes and tables come before what refers to them.
 */
public interface I_ImpExpConstant {

	String[][] DEFINITION = {
			{ "Tables", "net.zalrovia.impexp.TableBean" },
			{ "TableFields", "net.zalrovia.impexp.TableFieldBean" },
			{ "TemplateClasses", "net.zalrovia.impexp.TemplateClassBean" },
			{ "Templates", "net.zalrovia.impexp.TemplateBean" },
			{ "QueryListClasses", "net.zalrovia.impexp.QueryListClassBean" },
			{ "QueryLists", "net.zalrovia.impexp.QueryListBean" },
			{ "HtmlUnitClasses", "net.zalrovia.impexp.HtmlUnitClassBean" },
			{ "HtmlUnits", "net.zalrovia.impexp.HtmlUnitBean" },
			{ "Codes", "net.zalrovia.impexp.CodeBean" },
			{ "CodeClasses", "net.zalrovia.impexp.CodeClassImpBean" } };
}
