package com.fredck.FCKeditor;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the server-side class com.fredck.FCKeditor.FCKeditor of the FCKeditor 2 rich-text
 * editor, an old package that is not served. Only the members WebEditComponent calls. create()
 * writes the editor's markup: a hidden field named after the instance that carries the value
 * (and is posted with the form), a hidden "&lt;name&gt;___Config" field with the settings, and the
 * editing frame "&lt;name&gt;___Frame" loaded from &lt;basePath&gt;editor/fckeditor.html, the
 * name under which WebEditComponent's generated script reaches the editor.
 */
public class FCKeditor {

    private final HttpServletRequest request;
    private final String instanceName;
    private String basePath = "/FCKeditor/";
    private String value = "";
    private String width = "100%";
    private String height = "200";
    private final Map<String, String> config = new LinkedHashMap<>();

    public FCKeditor(HttpServletRequest request, String instanceName) {
        this.request = request;
        this.instanceName = instanceName;
    }

    /** A path starting with "/" is taken from the web application's root, any other from the page. */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /** The editor settings, passed to it as name=value pairs. */
    public Map<String, String> getConfig() {
        return config;
    }

    public String create() {
        String path = basePath.startsWith("/") ? request.getContextPath() + basePath : basePath;
        StringBuilder cfg = new StringBuilder();
        for (Map.Entry<String, String> e : config.entrySet()) {
            if (cfg.length() > 0) {
                cfg.append("&amp;");
            }
            cfg.append(escape(e.getKey())).append('=').append(escape(e.getValue()));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<div>");
        sb.append("<input type=\"hidden\" id=\"").append(instanceName).append("\" name=\"").append(instanceName)
          .append("\" value=\"").append(escape(value == null ? "" : value)).append("\">");
        sb.append("<input type=\"hidden\" id=\"").append(instanceName).append("___Config\" value=\"")
          .append(cfg).append("\">");
        sb.append("<iframe id=\"").append(instanceName).append("___Frame\" name=\"").append(instanceName)
          .append("___Frame\" src=\"").append(path).append("editor/fckeditor.html?InstanceName=")
          .append(instanceName).append("&amp;Toolbar=Default\" width=\"").append(width).append("\" height=\"")
          .append(height).append("\" frameborder=\"0\" scrolling=\"no\"></iframe>");
        sb.append("</div>");
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
