/*
 * Stand-in for the RootTools library (com.stericson.RootTools). It is not served by a package
 * registry: this replacement opens a real shell on the machine, "su" when root is asked.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {

	public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
		return Shell.startShell(root);
	}
}
