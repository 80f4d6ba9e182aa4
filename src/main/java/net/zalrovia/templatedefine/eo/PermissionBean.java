/*
 * Parses one form control's permission expression into a read list and a write permit, and renders
 * them as source text for if-conditions that call per_smartform_permit.isValidAccess. A "1{...]}"
 * section holds the read permit and a "2{...]}" section the write permit. init must run before the
 * getters. It clears the cached statements, so each getter rebuilds its text once per expression.
 */
package net.zalrovia.templatedefine.eo;

public class PermissionBean {
    private String readIfStatement = null;
    private String notWriteIfStatement = null;
    private String writeIfStatement = null;
    private String permitExpression = null;
    private String[] readPermit = null;
    private String writePermit = null;

    public PermissionBean() {
    }

    public PermissionBean(String permitExpression, String formCtrlName) throws Exception {
        init(permitExpression, formCtrlName);
    }

    public void init(String permitExpression, String formCtrlName) throws Exception {
        // A null expression leaves all earlier state untouched.
        if (permitExpression == null)
            return;
        this.permitExpression = permitExpression;
        this.writePermit = null;
        this.readPermit = null;
        this.readIfStatement = null;
        this.notWriteIfStatement = null;
        this.writeIfStatement = null;
        int pos1 = permitExpression.indexOf("1{");
        int pos1_1 = -1;
        int pos2_1 = -1;
        int pos2 = permitExpression.indexOf("2{");

        if (pos1 != -1) {
            // The end index is one past the ']' of "]}", so the extracted permit keeps that ']'.
            // For "1{[a]}", pos1 is 0, "]}" is at 4, pos1_1 becomes 5, and the read permit is
            // "[a]".
            pos1_1 = permitExpression.indexOf("]}", pos1);
            if (pos1_1 != -1)
                pos1_1++;
        }

        if (pos2 != -1) {
            pos2_1 = permitExpression.indexOf("]}", pos2);
            if (pos2_1 != -1)
                pos2_1++;
        }
        // Equal end positions mean either neither section is closed (both -1) or both sections end
        // at the same "]}". Either case is rejected.
        if (pos1_1 == pos2_1)
            throw new Exception("表单元素[" + formCtrlName + "]权限表达式格式错误，表达式:" + permitExpression);

        if (pos2 != -1 && pos2_1 != -1)
            writePermit = permitExpression.substring(pos2 + 2, pos2_1);
        else
            writePermit = null;

        String _readPermit = null;
        if (pos1 != -1 && pos1_1 != -1)
            _readPermit = permitExpression.substring(pos1 + 2, pos1_1);
        // The write permit also grants reading, so readPermit holds {read, write}, and either slot
        // may be null. readPermit is null only when both are missing.
        if (writePermit == null && _readPermit == null)
            readPermit = null;
        else
            readPermit = new String[] {
                _readPermit, writePermit};
    }

    public String getReadIfStatement() {
        // Non-null slots are OR-joined. With read "[a]" and write "[b]" the result is
        // if(per_smartform_permit.isValidAccess("[a]") ||
        // per_smartform_permit.isValidAccess("[b]")).
        if (readIfStatement == null) {
            if (readPermit == null)
                return "if(false)";
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < readPermit.length; i++) {
                if (readPermit[i] == null)
                    continue;
                if (sb.length() > 0)
                    sb.append(" || ");
                sb.append("per_smartform_permit").append(".isValidAccess(\"");
                sb.append(readPermit[i]);
                sb.append("\")");
            }
            sb.insert(0, "if(").append(")");
            readIfStatement = sb.toString();
        }
        return readIfStatement;
    }

    public String getNotWriteIfStatement() {
        // Without a write permit the control is always treated as not writable, and
        // getWriteIfStatement agrees by returning if(false).
        if (writePermit == null)
            return "if(true)";
        if (notWriteIfStatement == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("if(!").append("per_smartform_permit").append(".isValidAccess(\"");
            sb.append(writePermit);
            sb.append("\"))");
            notWriteIfStatement = sb.toString();
        }
        return notWriteIfStatement;
    }

    public String getWriteIfStatement() {
        if (writePermit == null)
            return "if(false)";
        if (writeIfStatement == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("if(").append("per_smartform_permit").append(".isValidAccess(\"");
            sb.append(writePermit);
            sb.append("\"))");
            writeIfStatement = sb.toString();
        }
        return writeIfStatement;
    }
}
