/*
 * Part of the RootTools replacement (see RootTools): a command run in a Shell, whose output lines
 * come back one by one until it finishes.
 */
package com.stericson.RootTools.execution;

public abstract class Command {

	final int id;
	final String[] command;
	private boolean finished;

	public Command(int id, String... command) {
		this.id = id;
		this.command = command;
	}

	public abstract void output(int id, String line);

	synchronized void finish() {
		finished = true;
		notifyAll();
	}

	public synchronized void waitForFinish() throws InterruptedException {
		while (!finished) {
			wait();
		}
	}
}
