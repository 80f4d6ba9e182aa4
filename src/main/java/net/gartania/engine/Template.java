/*
 * Holds one template's definition, fields, action classes, components and compiled content. From
 * that content it derives on first request the version, the per-part custom marks and the 3.0
 * execution trees. Marks and trees are cached in Hashtables keyed by content part: 1 for the
 * update part of an edit template, 0 otherwise. setBinaryContent clears these caches and the
 * version, and either rule setter clears the table relation cache. The mark, tree and relation
 * accessors and setBinaryContent are synchronized on the instance.
 */
package net.gartania.engine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.control.io.ComponentParser;
import net.gartania.engine.node.TemplateNodeParser;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;

/**
 * <p>
 * 运行时的模板对象：TemplateDefine_sys中的一个模板定义、它的字段、动作类、组件和编译后的内容
 * </p>
 * 模板由TemplateManager.makeTemplate创建，缓存在ObjectCache中供所有请求共用。
 * <p>
 * 编译内容(CompileContent)首行为版本标记，如 CM2.1、CM3.0。编辑模板('e')的编译内容由两部分组成：
 * 前一部分是编辑类型1(查看/编辑)的内容，从ItemTypePosition开始是编辑类型0(新增)的内容。
 * 查询模板在没有可见查询字段时编译内容为转向的页面地址。
 * </p>
 * 3.0版的内容为：版本行、嵌入的标记名称(每行一个)、空行、模板正文，正文由TemplateNodeParser解析为执行树。
 */
public class Template {

	/**
	 * Captures the text between <%= and %> when it has no % or whitespace, so <%= F_title %>
	 * yields F_title. readMarks uses the match offsets as the mark's positions.
	 */
	private static final Pattern OUTPUT_MARK = Pattern.compile("<%=\\s*([^%\\s]+)\\s*%>");

	private int temp_Id = 0;

	private String templateName = null;

	private char accessMethod = I_TemplateConstant.TEMPLATE_TYPE_VIEW;

	private byte[] binaryContent = null;

	/**
	 * Byte offset where the add part begins; getPartContent ignores it unless it lies strictly
	 * between 0 and the content length.
	 */
	private int position = 0;

	private String dataRetrRule = null;

	private String addDataRetrRule = null;

	/**
	 * Never null, because setInputParameter turns null into an empty string.
	 */
	private String inputParameter = "";

	private long cacheTime = 0;

	private String roleId = "";

	private boolean needLogin = false;

	private String tempConfig = null;

	private String enterAction = null;

	private String[] actionClass = null;

	/**
	 * Non-file fields in the order they were added; fieldMap indexes these and the file fields by
	 * control name.
	 */
	private Vector fields = new Vector();

	private Vector fileFields = new Vector();

	private Hashtable fieldMap = new Hashtable();

	private Hashtable components = new Hashtable();

	private boolean needViewConn = false;

	private Hashtable variables = new Hashtable();

	private Hashtable tags = new Hashtable();

	/* 编辑类型对应内容部分(0或1) -> 自定义标记Vector */
	private Hashtable customMarks = new Hashtable();

	/* 编辑类型对应内容部分(0或1) -> 执行树 */
	private Hashtable executeNodes = new Hashtable();

	private boolean newLoaded = true;

	/**
	 * Cached result of getVersion; -1 means not yet computed.
	 */
	private double version = -1;

	private String[][] tableRelation = null;

	private boolean isRelationLoaded = false;

	public Template() {
	}

	/*------------------------------ 模板定义 ------------------------------*/

	public int getTemp_Id() {
		return temp_Id;
	}

	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * 访问方式：'e' 编辑，'m' 混合编辑，'q' 查询，'v' 显示
	 */
	public char getAccessMethod() {
		return accessMethod;
	}

	public void setAccessMethod(char accessMethod) {
		this.accessMethod = accessMethod;
	}

	public byte[] getBinaryContent() {
		return binaryContent;
	}

	/**
	 * 设置编译后的模板内容(CompileContent)
	 */
	public synchronized void setBinaryContent(byte[] binaryContent) {
		this.binaryContent = binaryContent;
		// Without this reset, marks and execution trees parsed from the old content would still be
		// returned.
		version = -1;
		customMarks.clear();
		executeNodes.clear();
	}

	/**
	 * 编辑模板中新增部分内容的开始位置(ItemTypePosition)
	 */
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		// The mark and tree caches are not cleared here, so a new position affects only parts not
		// yet cached.
		this.position = position;
	}

	/**
	 * 编辑数据的提取规则(DataRetrRule)
	 */
	public String getDataRetrRule1() {
		return dataRetrRule;
	}

	public void setDataRetrRule(String dataRetrRule) {
		this.dataRetrRule = dataRetrRule;
		isRelationLoaded = false;
	}

	/**
	 * 新增数据的提取规则(AddDataRetrRule)
	 */
	public String getAddDataRetrRule() {
		return addDataRetrRule;
	}

	public void setAddDataRetrRule(String addDataRetrRule) {
		this.addDataRetrRule = addDataRetrRule;
		isRelationLoaded = false;
	}

	/**
	 * 行权限的输入参数，每行一个条件，如 t.deptId=session.deptId、t.type$form.type
	 */
	public String getInputParameter() {
		return inputParameter;
	}

	public void setInputParameter(String inputParameter) {
		this.inputParameter = (inputParameter == null) ? "" : inputParameter;
	}

	/**
	 * 行权限中取自页面参数(form.xxx)的参数名称，以回车换行分隔
	 */
	public String getRowRightReqParas() {
		StringBuffer sb = new StringBuffer();
		// Lines split on CRLF only, and the trimmed text after form. is taken. For
		// t.deptId=session.deptId plus t.type$form.type the result is type; lines with nothing
		// after form. are skipped.
		String[] lines = inputParameter.split("\r\n");
		int pos = -1;
		for (int i = 0; i < lines.length; i++) {
			if ((pos = lines[i].indexOf("form.")) != -1) {
				String name = lines[i].substring(pos + "form.".length()).trim();
				if (name.length() == 0)
					continue;
				if (sb.length() > 0)
					sb.append("\r\n");
				sb.append(name);
			}
		}
		return sb.toString();
	}

	/**
	 * 页面缓存时间(毫秒)：-1 禁止浏览器缓存
	 */
	public long getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = (roleId == null) ? "" : roleId.trim();
	}

	/**
	 * 定义了角色权限表达式时，访问需要按表达式验证
	 */
	public boolean isAccessByExpression() {
		return roleId.length() > 0;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	public String getTempConfig() {
		return tempConfig;
	}

	/**
	 * 设置模板所属的配置文件
	 */
	public void setConfigParameter(String tempConfig) {
		this.tempConfig = tempConfig;
	}

	/**
	 * 模板内容的版本，取自编译内容的版本标记(CMx.y)，没有版本标记时为0
	 */
	public double getVersion() {
		// The number is read from the bytes after CM up to the first CR or LF, with at most 18
		// characters scanned, so CM3.0 gives 3.0. Short content, a missing CM or an unparsable
		// number yields 0, which is cached too.
		if (version < 0) {
			double v = 0;
			if (binaryContent != null && binaryContent.length > 2
					&& binaryContent[0] == 'C' && binaryContent[1] == 'M') {
				int end = 2;
				while (end < binaryContent.length && binaryContent[end] != '\r'
						&& binaryContent[end] != '\n' && end < 20)
					end++;
				try {
					v = Double.parseDouble(new String(binaryContent, 2, end - 2, "ISO-8859-1").trim());
				} catch (Exception ex) {
					v = 0;
				}
			}
			version = v;
		}
		return version;
	}

	public boolean isEmptyContent() {
		return binaryContent == null || binaryContent.length == 0;
	}

	/**
	 * 查询模板的状态：1 有可见查询字段的查询页面，128 转向编译内容中的页面地址
	 */
	public int getQueryState() {
		// Decided by the version alone: any content without a positive CM version gives 128.
		if (getVersion() > 0)
			return 1;
		return 128;
	}

	public boolean isNeedViewConn() {
		return needViewConn;
	}

	public boolean isNewLoaded() {
		return newLoaded;
	}

	public void setNewLoaded(boolean newLoaded) {
		this.newLoaded = newLoaded;
	}

	/*------------------------------ 变量与标签 ------------------------------*/

	/**
	 * 设置模板变量定义(VariableDefine)，每行一个 名称=值
	 */
	public void setVariableDefine(String variableDefine) {
		if (variableDefine == null)
			return;
		// Accepts LF or CRLF line ends, and a line needs an = after at least one character, so a =
		// b stores a as b. A repeated name replaces the earlier value, and null leaves the
		// existing variables in place.
		String[] lines = variableDefine.split("\r?\n");
		int pos = -1;
		for (int i = 0; i < lines.length; i++) {
			if ((pos = lines[i].indexOf('=')) > 0) {
				addVariable(lines[i].substring(0, pos).trim(), lines[i].substring(pos + 1).trim());
			}
		}
	}

	public void addVariable(String name, String value) {
		if (name == null || value == null)
			return;
		variables.put(name, value);
	}

	public String getVariable(String name) {
		if (name == null)
			return null;
		return (String) variables.get(name);
	}

	public Object getTag(String key) {
		return tags.get(key);
	}

	public void setTag(String key, Object value) {
		// A Hashtable cannot hold null, so a null value removes the tag instead.
		if (value == null)
			tags.remove(key);
		else
			tags.put(key, value);
	}

	/*------------------------------ 字段 ------------------------------*/

	/**
	 * 加入字段：文件字段(控件类型file)单独保存
	 */
	public void add(TemplateField field) {
		field.setTemplate(this);
		// The map keeps the first field per control name, and a later duplicate is listed but not
		// reachable by name. The control name and type must not be null here.
		if (!fieldMap.containsKey(field.getFormCtrlName()))
			fieldMap.put(field.getFormCtrlName(), field);
		if (field.getFormCtrlType().equals("file")) {
			fileFields.add(field);
			return;
		}
		fields.add(field);
	}

	public int length() {
		return fields.size();
	}

	public TemplateField get(int index) {
		return (TemplateField) fields.get(index);
	}

	public int fileLength() {
		return fileFields.size();
	}

	public TemplateField getFileField(int index) {
		return (TemplateField) fileFields.get(index);
	}

	/**
	 * 按控件名称取字段(含文件字段)
	 */
	public TemplateField getFieldByName(String formCtrlName) {
		if (formCtrlName == null)
			return null;
		return (TemplateField) fieldMap.get(formCtrlName);
	}

	/**
	 * 按控件名称取字段，isIncFile为true时也查找文件字段
	 */
	public TemplateField getFieldByName(String formCtrlName, boolean isIncFile) {
		TemplateField field = getFieldByName(formCtrlName);
		if (field == null || isIncFile || !field.getFormCtrlType().equals("file"))
			return field;
		return null;
	}

	/**
	 * 设置字段权限：每行为 控件名称 权限表达式，表达式中 2{...]} 为写权限，
	 * 没有写权限部分的字段任何人不可写
	 */
	public void setFieldPermission(String permission) {
		if (permission == null)
			return;
		// Each line must hold a control name, then a space, then the expression. Lines without
		// that, or naming no field, are skipped; file fields count as fields here.
		String[] lines = permission.split("\r\n");
		int pos = -1;
		for (int i = 0; i < lines.length; i++) {
			if ((pos = lines[i].indexOf(' ')) <= 0)
				continue;
			TemplateField field = getFieldByName(lines[i].substring(0, pos), true);
			if (field == null)
				continue;
			String expression = lines[i].substring(pos + 1);
			String write = "";
			// The write part runs from after 2{ to the first ]} and keeps the closing bracket, so
			// 1{a]}2{r1,r2]} gives r1,r2]. Without a complete part the field gets an empty string.
			int start = expression.indexOf("2{");
			if (start != -1) {
				int end = expression.indexOf("]}", start);
				if (end != -1)
					write = expression.substring(start + 2, end + 1).trim();
			}
			field.setWritePermission(write);
		}
	}

	/*------------------------------ 数据规则 ------------------------------*/

	/**
	 * 数据表之间的关联字段，每项为 {左字段, 右字段}，取自数据提取规则的关联条件
	 */
	public synchronized String[][] getTableRelation() {
		if (!isRelationLoaded) {
			// Set first so the result, even null, is computed only once per rule change.
			isRelationLoaded = true;
			tableRelation = null;
			String rule = (addDataRetrRule != null && addDataRetrRule.trim().length() > 0)
					? addDataRetrRule : dataRetrRule;
			if (rule != null && rule.trim().length() > 0) {
				String[] joins = CommonSqlParser.getInstance().splitRelation(rule);
				Vector list = new Vector();
				int pos = -1;
				for (int i = 0; joins != null && i < joins.length; i++) {
					// Each join is split at its first = past position 0, so a.id = b.aid gives
					// {a.id, b.aid}. When no join qualifies, the result is null rather than an
					// empty array.
					if (joins[i] != null && (pos = joins[i].indexOf('=')) > 0) {
						list.add(new String[] { joins[i].substring(0, pos).trim(),
								joins[i].substring(pos + 1).trim() });
					}
				}
				if (list.size() > 0)
					tableRelation = (String[][]) list.toArray(new String[list.size()][]);
			}
		}
		return tableRelation;
	}

	/*------------------------------ 动作类 ------------------------------*/

	/**
	 * 设置动作类，下标为动作类型-1：1 保存/删除前，2 保存/删除后，3 显示前，4 显示后
	 */
	public void setActionClass(String[] actionClass) {
		this.actionClass = actionClass;
	}

	/**
	 * 取指定类型的动作类，没有定义时返回null
	 */
	public String getActionClass(int type) {
		// Type 1 reads index 0. An out-of-range type, a missing array or a blank entry gives null,
		// and any name returned is trimmed.
		if (actionClass == null || type < 1 || type > actionClass.length)
			return null;
		String c = actionClass[type - 1];
		return (c == null || c.trim().length() == 0) ? null : c.trim();
	}

	public String getEnterAction() {
		return enterAction;
	}

	public void setEnterAction(String enterAction) {
		this.enterAction = (enterAction == null || enterAction.trim().length() == 0) ? null
				: enterAction.trim();
	}

	/*------------------------------ 组件 ------------------------------*/

	/**
	 * 设置组件定义(ComponentDefine)，按HTML元素名称保存组件
	 */
	public void setComponentDefine(String componentDefine) {
		ComponentParser cp = new ComponentParser();
		cp.parseDefinition(componentDefine);
		// Replaces the whole component table rather than merging. An empty table stands in when
		// the parser returns none, so lookups need no null check.
		components = (cp.getComponents() == null) ? new Hashtable() : cp.getComponents();
		needViewConn = cp.isNeedViewConn();
	}

	public ComponentData getComponent(String name) {
		if (name == null)
			return null;
		return (ComponentData) components.get(name);
	}

	public ComponentData getComponentByCnName(String cnName) {
		Enumeration e = components.elements();
		while (e.hasMoreElements()) {
			// Returns the first component whose getName matches, in Hashtable enumeration order; a
			// null cnName never matches.
			ComponentData cd = (ComponentData) e.nextElement();
			if (cd.getName() != null && cd.getName().equals(cnName))
				return cd;
		}
		return null;
	}

	public Enumeration getComponentIds() {
		return components.keys();
	}

	/*------------------------------ 自定义标记与执行树 ------------------------------*/

	/**
	 * 编辑类型对应的内容部分：编辑模板的编辑类型1为前一部分(1)，其余为新增部分(0)
	 */
	private int getPart(int editType) {
		// Only the update action of an edit template selects part 1; every other case shares part
		// 0 and its cache entry.
		return (accessMethod == I_TemplateConstant.TEMPLATE_TYPE_EDIT && editType == I_TemplateConstant.ACTION_TYPE_UPDATE) ? 1 : 0;
	}

	/**
	 * 取编辑类型对应的编译内容
	 */
	private byte[] getPartContent(int part) {
		if (binaryContent == null)
			return null;
		if (accessMethod != I_TemplateConstant.TEMPLATE_TYPE_EDIT || position <= 0 || position >= binaryContent.length)
			return binaryContent;
		// For 100 bytes with position 40, part 1 is bytes 0 to 39 and part 0 is bytes 40 to 99,
		// each copied into a new array.
		int start = (part == 1) ? 0 : position;
		int end = (part == 1) ? position : binaryContent.length;
		byte[] b = new byte[end - start];
		System.arraycopy(binaryContent, start, b, 0, b.length);
		return b;
	}

	public synchronized boolean isHaveCustomMark(int editType) {
		Vector marks = getCustomMark(editType);
		return marks != null && marks.size() > 0;
	}

	/**
	 * 取编辑类型对应的自定义标记(CustomMark)。3.0以前的版本由解析器解析后设置，
	 * 3.0版本由模板从编译内容中取得。
	 */
	public synchronized Vector getCustomMark(int editType) {
		Integer key = new Integer(getPart(editType));
		Vector marks = (Vector) customMarks.get(key);
		// Only 3.0 content is parsed here; older content returns whatever setCustomMark stored,
		// possibly null.
		if (marks == null && getVersion() >= 3) {
			try {
				marks = readMarks(splitContent(getPart(editType)));
			} catch (Exception ex) {
				ex.printStackTrace();
				// The empty Vector is cached, so later calls return no marks without retrying
				// until setBinaryContent.
				marks = new Vector();
			}
			customMarks.put(key, marks);
		}
		return marks;
	}

	public synchronized void setCustomMark(Vector marks, int editType) {
		Integer key = new Integer(getPart(editType));
		// Removing the entry lets getCustomMark derive 3.0 marks again.
		if (marks == null)
			customMarks.remove(key);
		else
			customMarks.put(key, marks);
	}

	/**
	 * 取编辑类型对应的执行树(3.0版本)，首次调用时解析编译内容的正文；3.0以前的版本返回null
	 */
	public synchronized SimpleNode getExecuteNode(int editType) throws Exception {
		if (getVersion() < 3)
			return null;
		Integer key = new Integer(getPart(editType));
		SimpleNode node = (SimpleNode) executeNodes.get(key);
		if (node == null) {
			// Split or parse failures propagate with nothing cached, so the next call retries.
			String[] content = splitContent(key.intValue());
			node = new TemplateNodeParser().parse(content[1]);
			executeNodes.put(key, node);
			// Reuses this split to fill an empty mark cache; marks that are already set are kept.
			if (customMarks.get(key) == null)
				customMarks.put(key, readMarks(content));
		}
		return node;
	}

	/**
	 * 把3.0版本的内容分为标记名称区和正文
	 */
	private String[] splitContent(int part) throws Exception {
		byte[] b = getPartContent(part);
		// Decoded with the configured save encoding. The add part starts at position, so it too
		// must begin with CM.
		String text = new String(b, Configuration.getInstance().getSaveEncoding());
		int lineEnd = text.indexOf("\r\n");
		int headEnd = text.indexOf("\r\n\r\n");
		if (!text.startsWith("CM") || lineEnd == -1 || headEnd == -1)
			throw new Exception("模板[ID:" + temp_Id + "]内容格式错误，请重新编译");
		// For CM3.0, F_a, C_b, a blank line and then the body, names is F_a CRLF C_b. When the
		// blank line directly follows the version line, the name area is empty.
		String names = (headEnd > lineEnd) ? text.substring(lineEnd + 2, headEnd) : "";
		return new String[] { names, text.substring(headEnd + 4) };
	}

	/**
	 * 由正文中的输出标记(&lt;%=X_name%&gt;)和标记名称区得到自定义标记，每个标记只取一次
	 */
	private Vector readMarks(String[] content) {
		LinkedHashMap found = new LinkedHashMap();
		// Body marks come first, in order of appearance; header names then add only unseen marks.
		// The LinkedHashMap keeps that order and the first entry per mark text.
		Matcher m = OUTPUT_MARK.matcher(content[1]);
		while (m.find()) {
			addMark(found, m.group(1), m.start(), m.end());
		}
		String[] names = content[0].split("\r\n");
		for (int i = 0; i < names.length; i++) {
			addMark(found, names[i].trim(), -1, -1);
		}
		return new Vector(found.values());
	}

	private void addMark(LinkedHashMap found, String mark, int start, int end) {
		// Text under two characters, including an empty header line, cannot carry a prefix and is
		// skipped.
		if (mark.length() < 2 || found.containsKey(mark))
			return;
		CustomMark cm = new CustomMark();
		cm.setType(mark);
		// Marks with an unrecognised prefix are dropped rather than stored with type -1.
		if (cm.getType() == -1)
			return;
		cm.setName(mark.substring(2));
		cm.setStartPosition(start);
		cm.setEndPosition(end);
		found.put(mark, cm);
	}
}
