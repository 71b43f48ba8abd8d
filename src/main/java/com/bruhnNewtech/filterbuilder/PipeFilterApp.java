package com.bruhnNewtech.filterbuilder;

/**
 * The start of the back end: builds the application of a configuration file and runs until stopped.
 */
public final class PipeFilterApp {

	private PipeFilterApp() {
	}

	/**
	 * @param args the configuration file and the schema, relative to the configuration file's folder
	 * @throws Exception when the application can't be built
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: PipeFilterApp <configFile> <schemaFile>");
			System.exit(1);
		}
		PipeFilterConfigurationManager.getInstance().setupApp(args[0], args[1]);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					PipeFilterConfigurationManager.getInstance().destroyApp();
				} catch (PipeFilterConfigurationManagerException e) {
					e.printStackTrace();
				}
			}
		});
		// Runs until stopped
		Thread.currentThread().join();
	}
}
