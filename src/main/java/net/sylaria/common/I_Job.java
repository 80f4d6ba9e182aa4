package net.sylaria.common;

import javax.servlet.ServletContext;

/** Interface to be implemented by any Java class that wants to be executed
 *  on the server on a regular basis.
 */
public interface I_Job {
	/**
	 *  This method is called when the job is executed.
	 *
	 * @param context      The context in which the job has been run
	 * @exception Exception if problem occurs
	 */
	public void execute(ServletContext context) throws Exception;

	/**
	 *  This method is called when the job is initialised during context init.
	 *
	 * @param context      The context in which the job has been run
	 * @exception Exception if a problem occurs during initialisation
	 */
	public void init(ServletContext context)throws Exception;

	/**
	 *  Called when the context is shutdown so the job can shutdown.
	 *
	 * @exception Exception if a problem occurs during shutdown
	 */
	public void destroy()throws Exception;

	/**
	 *  Set the trigger data for this job.
	 *
	 * @param trigger      The new trigger data
	 */
	public void setTrigger( String trigger );

	/**
	 *  Get the Name that the job was registered with in the Context.
	 *
	 * @return      The    Job's Name
	 */
	public String getJobName();

	/**
	 *  Set the  Name for this Job.
	 *
	 * @param name      The new Job's Name
	 */
	public void setJobName( String name );

}
