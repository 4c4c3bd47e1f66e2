/*
 * Owns a CSV file in the system temp directory. The constructor creates the file and writes the
 * header, write appends one row per call, and close must run to flush and release it.
 */
package com.hcl.stubAPI;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StubDetailsWriter implements AutoCloseable {

	final CSVWriter csvWriter;
	final FileWriter fileWriter;
	private String filePath;

	public StubDetailsWriter() throws IOException {
		File file = File.createTempFile("stubdetails", ".csv");
		filePath = file.getPath();
		fileWriter = new FileWriter(file);
		csvWriter = new CSVWriter(fileWriter);
		String[] csvHeader = { "Stub ID", "Stub Name", "State", "Version", "Domain Name", "Environment" };
		csvWriter.writeNext(csvHeader);
	}

	public void write(String[] data) {
		csvWriter.writeNext(data);
	}

	@Override
	public void close() throws IOException {
		csvWriter.close();
		fileWriter.close();
	}

	public String getFilePath() {
		return filePath;
	}

}
