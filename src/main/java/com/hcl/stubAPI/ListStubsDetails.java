package com.hcl.stubAPI;

/**
 * 
 * This Program Reads all the Domains from given RTCP URl and list all the stubs
 * in that RTCP instance. and writes this information in a CSV file in user's temp
 * directory.
 *
 */
public class ListStubsDetails {

	public static void main(String[] args) throws Exception {
		String rtcpURL;
		// The writer is closed before the catch runs, so rows already written are flushed even on
		// failure.
		try (StubDetailsWriter csvWriter = new StubDetailsWriter()) {
			if (args.length == 0) {
				System.out.println("Please Enter RTCP URL ");
			} else if (args.length == 1) {
				rtcpURL = args[0];
				rtcpURL = rtcpURL.endsWith("/") ? rtcpURL : rtcpURL + "/";
				System.out.println("Getting Stub Details for All Domains... ");
				new APIHelper().fetchAndWriteData(csvWriter, rtcpURL);
				System.out.println("\nStub Details have been saved in user's temp dir "
						+ csvWriter.getFilePath());
			} else {
				System.out.println("Please Enter Valid RTCP URL \nYou have entered too many arguments ");
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// Any failure ends the process with exit status 1.
			System.exit(1);
		}
	}

}
