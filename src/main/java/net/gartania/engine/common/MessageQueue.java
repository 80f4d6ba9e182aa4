/*
 * Runs as one shared background thread that sends queued A_MessageProcess jobs one at a time.
 * Producers call addMessageProcess from any thread. run loops forever: each pass takes the most
 * recently added message, calls doSend, drops the message on success, then sleeps ten seconds, so
 * at most one message goes out per ten seconds. Every access to the list is synchronized on the
 * list itself.
 */
package net.gartania.engine.common;

import java.util.ArrayList;

public class MessageQueue extends Thread
{
    private static MessageQueue msg = new MessageQueue();

    private ArrayList queue = new ArrayList();
    /**
     * Only isRun and setRun touch this flag; run does not read it.
     */
    private boolean _run = false;


    private MessageQueue()
    {
    }


    public static MessageQueue getInstance()
    {
        return msg;
    }


    public boolean isRun()
    {
        return _run;
    }


    public void setRun(boolean run)
    {
        this._run = run;
    }


    public void addMessageProcess(A_MessageProcess message)
    {
        synchronized (queue)
        {
            queue.add(message);
        }
    }


    public void run()
    {
        while (true) //队列线程一直运行
        {
            A_MessageProcess message = null;
            synchronized (queue)
            {
                if (queue.size() > 0)
                {
                    // Takes the newest element without removing it, so later messages go out
                    // first; removal happens after the send, under a separate lock.
                    message = (A_MessageProcess) queue.get(queue.size() - 1);
                }
            }
            if (message != null)
            {
                try
                {
                    message.doSend();
                    synchronized (queue)
                    {
                        queue.remove(message);
                    }
                }
                catch (Exception ex)
                {
                    // A message whose doSend() throws stays queued, moved behind the others, and
                    // is tried again on a later pass once they have had their turn.
                    ex.printStackTrace();
                    synchronized (queue)
                    {
                        if (queue.remove(message)) queue.add(0, message);
                    }
                }
            }
            try
            {
                sleep(10000);
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }
        }
    }
}
