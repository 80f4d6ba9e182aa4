/*
 * Holds the display settings of one list field: control type, code item, style, must-input flag
 * and verify text, plus system and sequence flags. These flags are set only through their own
 * setters. createControlStyle fills an instance from a comma-separated attribute string.
 * setCodeItem derives the code-item, system-code-item and save-code flags, so those getters
 * reflect only what was last passed to it.
 */
package net.gartania.engine.control.unit;

import net.sylaria.util.StringTools;

public class ControlStyle {
    private int listFieldId;
    /**
     * Default kept when the attribute string is null or its second field is not an integer.
     */
    private int controlType = 4;
    private String codeItem;
    private String style;
    private boolean systemField = false;
    private boolean sequenceField = false;
    private boolean _codeItem = false;
    private boolean _SystemCodeItem = false;
    private String verify = null;
    private boolean isMustInput = false;

    public boolean isSystemCodeItem(){
        return _SystemCodeItem;
    }

    public boolean isCodeItem() {
        return _codeItem;
    }

    public ControlStyle() {
    }

    public int getListFieldId() {
        return listFieldId;
    }

    public void setListFieldId(int listFieldId) {
        this.listFieldId = listFieldId;
    }

    public int getControlType() {
        return controlType;
    }

    public void setControlType(int controlType) {
        this.controlType = controlType;
    }

    public String getCodeItem() {
        return codeItem;
    }

    private boolean saveCode = false;
    public boolean isSaveCode(){
        return saveCode;
    }

    public void setCodeItem(String codeItem) {
        // A leading '@' is stripped and turns on saveCode. A lone "@" is shorter than two
        // characters, so it is kept as is. For example, "@$sys.sex" is stored as "$sys.sex" with
        // saveCode true, and both flags below are true.
        if(codeItem!=null && codeItem.length()>1 && codeItem.charAt(0)=='@'){
            // No branch sets saveCode back to false, so once a call sets it, later calls without
            // '@' leave it true.
            this.saveCode = true;
            codeItem = codeItem.substring(1);
        }
        this.codeItem = codeItem;
        // A code item counts only if it contains a dot: "sex" gives false, "dict.sex" gives true.
        _codeItem = codeItem!=null && !codeItem.equals("") && codeItem.indexOf(".")!=-1 ;
        _SystemCodeItem = codeItem!=null && codeItem.startsWith("$sys.");
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public static ControlStyle createControlStyle(String attr,int listFieldId) {
        ControlStyle cs = new ControlStyle();
        cs.setListFieldId(listFieldId);
        if (attr == null)
            return cs;
        // Field 0 is never read, and fields past 5 are ignored. split drops trailing empty fields,
        // so a short string leaves later settings at their defaults. For example,
        // "x,2,@a.b,w,name*" gives type 2, code item "a.b" with saveCode, style "w", must-input
        // true and no verify text.
        String[] cts = attr.split(",");
        for (int i = 1; i < cts.length; i++) {
            switch (i) {
            case 1:
                if (StringTools.isInteger(cts[i])) {
                    cs.setControlType(Integer.parseInt(cts[i], 10));
                }
                break;
            case 2:
                cs.setCodeItem(cts[i]);
                break;
            case 3:
                cs.setStyle(cts[i]);
                break;
            case 4:
                // Only a trailing '*' is tested; the rest of this field is not stored.
                cs.setMustInput(cts[i].endsWith("*"));
                break;
            case 5:
                cs.setVerify(cts[i]);
                break;
            default:
                break;
            }
        }
        return cs;
    }

    public boolean isSystemField() {
        return systemField;
    }

    public void setSystemField(boolean systemField) {
        this.systemField = systemField;
    }

    public boolean isSequenceField() {
        return sequenceField;
    }

    public void setSequenceField(boolean sequenceField) {
        this.sequenceField = sequenceField;
    }

    /**
     * @param verify the verify to set
     */
    public void setVerify(String verify) {
        this.verify = verify;
    }

    /**
     * @return the verify
     */
    public String getVerify() {
        return verify;
    }

    /**
     * @param isMustInput the isMustInput to set
     */
    public void setMustInput(boolean isMustInput) {
        this.isMustInput = isMustInput;
    }

    /**
     * @return the isMustInput
     */
    public boolean isMustInput() {
        return isMustInput;
    }
}
