/*
 * Checks that the shared MessageQueue singleton still sends an older message while the newest one
 * throws on every doSend. Each Message counts its send attempts. The thread is started only if it
 * is not running yet, because the singleton may already be running from an earlier use.
 */
package net.gartania.engine.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class MessageQueueTest {

	static class Message extends A_MessageProcess {
		final boolean fails;
		final AtomicInteger tries = new AtomicInteger();

		Message(boolean fails) {
			this.fails = fails;
		}

		public void parseRecipients(String sendType, String[] recievers) {
		}

		public void doSend() {
			tries.incrementAndGet();
			if (fails)
				throw new IllegalStateException("not reachable");
		}
	}

	@Test
	void anOlderMessageIsSentWhileTheNewestKeepsFailing() throws Exception {
		MessageQueue q = MessageQueue.getInstance();
		Message older = new Message(false), newest = new Message(true);
		q.addMessageProcess(older);
		q.addMessageProcess(newest);
		if (!q.isRun()) {
			q.setRun(true);
			q.start();
		}
		// wake the queue from its pause after each pass instead of waiting ten seconds
		for (int i = 0; i < 50 && older.tries.get() == 0; i++) {
			Thread.sleep(100);
			// Interrupting ends the queue's pause; the loop stops once the older message was
			// tried, or after 50 rounds of about 100 ms.
			q.interrupt();
		}
		assertTrue(newest.tries.get() > 0);
		assertTrue(older.tries.get() > 0, "the older message was never sent");
	}
}
