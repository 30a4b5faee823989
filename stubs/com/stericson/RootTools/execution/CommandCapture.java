/*
 * Part of the RootTools replacement (see RootTools): a command whose output is kept.
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {

	private final StringBuilder sb = new StringBuilder();

	public CommandCapture(int id, String... command) {
		super(id, command);
	}

	@Override
	public void output(int id, String line) {
		sb.append(line).append('\n');
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
