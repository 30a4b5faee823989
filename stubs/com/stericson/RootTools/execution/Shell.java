/*
 * Part of the RootTools replacement (see RootTools): one running shell process. Commands are
 * written to it one after another; each ends with a marker line.
 */
package com.stericson.RootTools.execution;

import com.stericson.RootTools.exceptions.RootDeniedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Shell {

	private static final String MARKER = "ROOTTOOLS_COMMAND_DONE";
	private static final int OPEN_TIMEOUT_SECONDS = 20;

	private final Process process;
	private final Writer in;
	private final BufferedReader out;
	private final LinkedBlockingQueue<Command> running = new LinkedBlockingQueue<Command>();

	private Shell(Process process) {
		this.process = process;
		in = new OutputStreamWriter(process.getOutputStream());
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	public static Shell startShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
		Process process = new ProcessBuilder(root ? "su" : "sh").redirectErrorStream(true).start();
		final Shell shell = new Shell(process);
		// The shell is open once it echoes back; su that refuses root exits instead.
		shell.in.write("echo " + MARKER + "\n");
		shell.in.flush();
		final LinkedBlockingQueue<String> first = new LinkedBlockingQueue<String>();
		Thread opener = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = shell.out.readLine()) != null && !line.equals(MARKER)) {
					}
					first.add(line == null ? "" : line);
				} catch (IOException e) {
					first.add("");
				}
			}
		});
		opener.start();
		String line;
		try {
			line = first.poll(OPEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			line = null;
		}
		if (line == null) {
			process.destroy();
			throw new TimeoutException("The shell did not answer");
		}
		if (!line.equals(MARKER)) {
			if (root) {
				throw new RootDeniedException("Root access denied");
			}
			throw new IOException("The shell closed");
		}
		shell.startReader();
		return shell;
	}

	private void startReader() {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = out.readLine()) != null) {
						Command command = running.peek();
						if (command == null) {
							continue;
						}
						int at = line.indexOf(MARKER);
						if (at < 0) {
							command.output(command.id, line);
							continue;
						}
						if (at > 0) {
							command.output(command.id, line.substring(0, at));
						}
						running.remove();
						command.finish();
					}
				} catch (IOException e) {
				}
				for (Command command : running) {
					command.finish();
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public Command add(Command command) throws IOException {
		running.add(command);
		StringBuilder sb = new StringBuilder();
		for (String line : command.command) {
			sb.append(line).append('\n');
		}
		sb.append("echo " + MARKER + "\n");
		in.write(sb.toString());
		in.flush();
		return command;
	}

}
