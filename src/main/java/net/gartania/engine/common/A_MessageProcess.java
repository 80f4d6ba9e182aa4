/*
 * Base for message senders. Callers set the sender and content, an optional url, view target and
 * message type; subclasses then resolve recipients for a send type in parseRecipients and deliver
 * in doSend. The ALERT_TYPE constants are the string codes "1", "2" and "3" for the send types.
 */
package net.gartania.engine.common;

/**
 * <p>消息处理器抽象基类 </p>
 */
public abstract class A_MessageProcess {


    public final static String ALERT_TYPE_MOBILE = "1";

    public final static String ALERT_TYPE_MAIL = "2";

    public final static String ALERT_TYPE_SHUTMSG = "3";
    
    
    protected String content = null;
    
    protected String senderId = null;
    
    protected String url = null;
    
    /**
     * Private, unlike the other fields, so subclasses can reach it only through getViewTarget.
     */
    private String target = null;
    
    protected int msgType = 0;

    public void setMessageContent(String senderId, String content){
        this.senderId = senderId;
        this.content = content;
    }
    
    public abstract void parseRecipients(String sendType, String[] recievers);
    
    public abstract void doSend();
    
    public void setUrl(String url){
        this.url = url;
    }
    
    public void setViewTarget(String target){
        this.target = target;
    }
    
    public String getViewTarget(){
        return this.target;
    }
    
    public void setMsgType(int msgType){
        this.msgType = msgType;
    }
    
    public int getMsgType(){
        return this.msgType;
    }
}
