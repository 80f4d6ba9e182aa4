package net.zalrovia.templatedefine.eo;

import java.io.Serializable;

import net.sylaria.util.StringTools;

public class TemplateData implements Serializable {
    private static final long serialVersionUID = 1L;
    private char templateType;
    private String componentData;
    private String fileContent;
    private int temp_Id;

    public TemplateData(int temp_Id) {
        this.temp_Id = temp_Id;
    }

    public int getTemp_Id() {
        return temp_Id;
    }

    /**
     * @return the templateType
     */
    public char getTemplateType() {
        return templateType;
    }

    /**
     * @param templateType the templateType to set
     */
    public void setTemplateType(char templateType) {
        this.templateType = templateType;
    }

    /**
     * @return the componentData
     */
    public String getComponentData() {
        return componentData;
    }

    /**
     * @param componentData the componentData to set
     */
    public void setComponentData(String componentData) {
        // Only componentData passes through StringTools.ifNull; fileContent is stored exactly as
        // given.
        this.componentData = StringTools.ifNull(componentData);
    }

    /**
     * @return the fileContent
     */
    public String getFileContent() {
        return fileContent;
    }

    /**
     * @param fileContent the fileContent to set
     */
    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

}
