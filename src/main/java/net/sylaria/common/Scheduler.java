/*
 * Loads background jobs listed in /WEB-INF/task.xml through a single shared instance and runs
 * their init and destroy hooks. getInstance must be called with the servlet context before init,
 * because init reads the task file and initialises the jobs through that context. Each task
 * element gives a job class, which is built by reflection, along with a name and an optional
 * trigger. destroy goes through the same jobs in the same order.
 */
package net.sylaria.common;

import java.net.URL;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.util.Configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Scheduler {

	private static Scheduler scheduler = new Scheduler();

	private ArrayList jobs = null;

	private ServletContext context = null;

	Configuration conf = Configuration.getInstance();

	private Scheduler() {

	}

	/**
	 * The lock only guards the assignment: each call replaces the stored context, so the last
	 * caller's context is the one init uses.
	 */
	public static Scheduler getInstance(ServletContext context) {
		synchronized (scheduler) {
			scheduler.context = context;
		}
		return scheduler;
	}

	/**
	 * The file is parsed only while jobs is null. If it yields no jobs, it is read again on the
	 * next call. Any parse error is logged, ends loading and keeps the jobs added so far. Every call
	 * re-runs init on all loaded jobs.
	 */
	public void init() {
		if (jobs == null) {
			Document doc = null;
			try {
				URL url = context.getResource("/WEB-INF/task.xml");
				InputSource xmlInp = new InputSource(url.openStream());
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
						.newInstance();
				// do not resolve external entities from the task file
				docBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setExpandEntityReferences(false);

				DocumentBuilder parser = docBuilderFactory
						.newDocumentBuilder();
				doc = parser.parse(xmlInp);

				Element root = doc.getDocumentElement();

				root.normalize();
				// This collects task elements at any depth under the root, not just its direct
				// children.
				NodeList nl = root.getElementsByTagName("task");
				for (int i = 0; i < nl.getLength(); i++) {
					Node n = nl.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						Element el = (Element) n;
						String name = el.getAttribute("name");
						String className = el.getAttribute("class");


						I_Job job = null;

						try {
							// The class needs a public no-argument constructor and must implement
							// I_Job; if it cannot be created or cast, the stack trace is printed
							// and that task is skipped.
							job = (I_Job) Class.forName(className).newInstance();
						} catch (Exception ex1) {
							ex1.printStackTrace();
						}

						if (job != null) {
							job.setJobName(name);

							// Only element children named "trigger" count, and the job gets the
							// value of each trigger's first child node, so for
							// <trigger>x</trigger> it gets "x". If there are several triggers, the
							// last one wins.
							if (el.hasChildNodes()) {
								NodeList list = el.getChildNodes();
								for (int y = 0; y < list.getLength(); y++) {
									Node tempNode = list.item(y);
									if (tempNode.getNodeType() == Element.ELEMENT_NODE) {
										if (tempNode.getNodeName().equals(
												"trigger")) {
											if (tempNode.getChildNodes()
													.getLength() > 0) {
												String trigger = tempNode
														.getChildNodes()
														.item(0).getNodeValue();
												job.setTrigger(trigger);
											}
										}
									}
								}
							}

							if (jobs == null) {
								jobs = new ArrayList();
							}
							if (conf.isDebug()) {
								System.out.println("添加后台任务：[" + name + "]");
							}
							jobs.add(job);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (jobs != null && jobs.size() > 0) {
			for (int i = 0; i < jobs.size(); i++) {
				I_Job job = (I_Job) jobs.get(i);
				try {
					// Exceptions are swallowed, so one failing job does not stop the others from
					// being initialised.
					job.init(context);
				} catch (Exception e) {

				}
			}
		}
	}

	public void destroy() {
		if (jobs != null && jobs.size() > 0) {
			for (int i = 0; i < jobs.size(); i++) {
				I_Job job = (I_Job) jobs.get(i);
				try {
					// As in init, each job's failure is ignored so that every loaded job gets its
					// destroy call.
					job.destroy();
				} catch (Exception e) {

				}
			}
		}
	}

}
