/*
 * Dispatches command-line arguments to Longsnap entry calls by exact argument count and flag
 * position, and rejects any other shape with a usage error.
 */
package org.brilatra;

import java.io.File;

public class Main {
	public static void main(String[] args) throws Exception {
		// Flags match only at fixed positions, so --minecraft-dir before --source-dir falls
		// through to the usage error, and a non-numeric third argument makes Long.parseLong throw.
		if (args.length == 3 && "--update-prism-forge-after-save".equals(args[0]))
			Longsnap.updatePrismForgeVersionAfterSave(new File(args[1]), Long.parseLong(args[2]));
		else if (args.length == 4 && "--source-dir".equals(args[0]) && "--minecraft-dir".equals(args[2]))
			Longsnap.longsnap(new File(args[1]), new File(args[3]));
		else if (args.length == 2 && "--source-dir".equals(args[0]))
			Longsnap.longsnap(new File(args[1]));
		else if (args.length == 2 && "--minecraft-dir".equals(args[0]))
			Longsnap.longsnap(null, new File(args[1]));
		else if (args.length == 0)
			Longsnap.longsnap();
		else
			throw new IllegalArgumentException("Usage: longsnap.jar [--source-dir <staged minecraft directory> --minecraft-dir <client .minecraft directory>]");
	}
}
