/*
 * Exposes a workflow's transitions to page scripts as buttons and generates the JavaScript each
 * button runs. The constructor takes the transition array from the workflow. setOperationUrl
 * stores the task URL, may prepend a save-button transition and sets the count, so the length key
 * reads null until it has run. get answers for the transition chosen by a cursor that index: keys
 * move, and other keys read the map filled by put.
 */
package net.gartania.engine.node.context;

import java.util.HashMap;

import net.gartania.engine.common.I_WorkFlow;
import net.gartania.engine.control.WorkFlowComponent;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class WorkFlowContext implements Context{

    private HashMap maps = new HashMap();

    private I_WorkFlow wf =null;

    private String componentId = null;

    private I_WorkFlow.Transition[]  trans = null;

    /**
     * Cursor into trans for get and the event-code builder. Once it is set to -1, get returns null
     * for every key, including later index: keys, because that check comes first.
     */
    private int index =0;

    private String operationUrl= null;

    private boolean isValidTempSave = true;

    private WorkFlowComponent wc = null;

    private boolean isAddSaveButton =false;

    /**
     * Null until setOperationUrl runs; get returns it for the length key.
     */
    private Integer tranCount;
    //工作流关联id
    private String mainKey = null;
    public WorkFlowContext(I_WorkFlow wf,WorkFlowComponent wc,String componentId,String mainKey)
    {
        this.wf = wf;
        this.wc = wc;
        trans = wf.getTransitions();
        this.componentId = componentId;
        this.mainKey= mainKey;
    }

    public Object put(String key, Object value) {
        maps.put(key,value);
        return null;
    }

    private String generationEventCode()
    {
        return  generationEventCode(false);
    }

    /**
     * 可以用于工作流提交
     */
    private String generationEventCode(boolean isSubmit)
    {

       // Builds the onclick script for trans[index]; isSubmit adds a true argument to the
       // submitWorkFlow calls. When setOperationUrl has added a save button, slot 0 is that
       // button.
       StringBuffer sb = new StringBuffer();
       I_WorkFlow.Transition transition=trans[index];
       /**保存按钮*/
       if(isAddSaveButton && index==0)
       {
           // If the first real transition ends the flow (next node -1), the save button only shows
           // an alert to do that step first. With a $-prefixed save name it submits the edit form
           // directly; otherwise it calls submitWorkFlow with the $END marker.
           if(trans.length>1 && trans[1].getNextNodeId().equals("-1"))
           {
               sb.append("alert('请先").append( trans[1].getName()).append("')");
           }
           else if(!isValidTempSave)
               sb.append("document.frm_Edit_").append(wc.getTemplatePara().getTemplate().getTemp_Id()).append
                    (".submit()");
           else
              sb.append("submitWorkFlow(null,'").append("").append("$END").append("','").
                   append(componentId).append("'").append((isSubmit) ? ",true" : "").append(")");
       }else
       {
           //任务节点,需要返回一个表单url
           if(transition.isTaskNode())
           {
               // The URL is operationUrl followed directly by the next node id, then the workflow
               // id parameter, an optional insid for the original instance, and finally mainKey
               // appended with no separator.
               sb.append("submitWorkFlow('").append(operationUrl).append(transition.getNextNodeId()).append("&").append(
                   wc.
                   getworkFlowIdPara()).append("=").append(
                   wf.getWorkFlowId());

               if(wf!=null && !StringTools.isBlankStr(wc.getOriginalInsId()))
               {
                   //更新原单据
                   sb.append("&insid=").append(wc.getOriginalInsId());
               }

               if(mainKey!=null && !mainKey.equals(""))
                   sb.append(mainKey);

               sb.append("','").append(transition.getName()).append("','").append(componentId).
                       append("'").append((isSubmit) ? ",true" : "").append(")");
           }else if(transition.getNextNodeId().equals("-1"))
           {
               //结束后打开下一节点名称给定的url
               sb.append("if(confirm('确认").append(transition.getName()).
                       append("?'))window.open('").append(transition.getNextNodeName()).append("','_blank','width=100px,height=100px')");
           }else
           {
               // Other transitions submit by name with no URL.
               sb.append("submitWorkFlow(null,'").append(transition.getName()).append("','").append(componentId).
                       append("'").append((isSubmit) ? ",true" : "").append(")");
           }
       }
       return sb.toString();
    }

    /**
     * Matches keys in lower case: name, length, eventcode and submit. index:<name> moves the
     * cursor to the Number stored under <name> and returns null; for example, with 3 transitions,
     * i=2 sets index 2 and i=3 sets -1. Other keys read the map in their original case, while
     * index: names are looked up lowercased.
     */
    public Object get(String key) {

       if(key==null)
           return null;

       if(trans!=null && index!=-1)
       {
          //返回相应节点的脚本
          String _key = key.toLowerCase();
           if(_key.equals("name"))
             return trans[index].getName();
           else  if(_key.equals("length"))
             return tranCount;
           else if(_key.equals("eventcode"))
             return generationEventCode();
           else if(_key.equals("submit"))
               return generationEventCode(true);

           else if(_key.startsWith("index:"))
           {
               String indexName = _key.substring(6);
               int _index = ( (Number) maps.get(indexName)).intValue();
               if (trans.length > _index)
                   index = _index;
               else
                   index = -1;
               return null;
           }

           return maps.get(key);
       }

       return null;

    }

    public boolean containsKey(Object key) {
        // Returns true for any key.
        return true;
    }

    public Object[] getKeys() {
        return maps.keySet().toArray();
    }

    public void remove(Object key) {
        maps.remove(key);
    }

    /**
     * Stores the URL prefix used for task-node transitions. A non-empty save name, after stripping
     * a leading $ that turns off temporary saving, becomes a new slot-0 transition with no next
     * node, and the existing transitions shift up by one. For example, two transitions and the
     * name Save give three, with Save first. tranCount is then set from the final length, and each
     * call with a save name prepends another slot.
     */
    public void setOperationUrl(String operationUrl,String saveButtonName)
    {
        this.operationUrl = operationUrl;
        //名称以$开头时不做临时保存,直接提交表单
        if(saveButtonName!=null && saveButtonName.length()>0 && saveButtonName.charAt(0)=='$')
        {
            saveButtonName= saveButtonName.substring(1);

            isValidTempSave =  false;
        }

        if(saveButtonName==null || saveButtonName.equals(""))
           ;
        else
        {
           isAddSaveButton = true;

            //加入保存按钮
            int length = (trans!=null) ? trans.length:0;
            I_WorkFlow.Transition []trans1 = new I_WorkFlow.Transition[length+1];

            if(length>0)
               System.arraycopy(trans,0,trans1,1,length);

            trans1[0] = new I_WorkFlow.Transition();
            trans1[0].setName(saveButtonName);

            trans = trans1;
        }

        tranCount = new Integer((trans!=null) ? trans.length:0);
    }


    /**
     * Only setEncoding and getEnconding use this field; get does not return it.
     */
    protected String  encoding = Configuration.getInstance().getContentEncoding();


    public void setEncoding(String encoding)
    {
      this.encoding = encoding;
    }

    public String getEnconding()
    {
      return encoding;
    }
}
