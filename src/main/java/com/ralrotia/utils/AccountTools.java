/*
 * Deletes an account from the app-private accounts file by writing the file back with all the
 * other lines.
 */
package com.ralrotia.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved-accounts file: one "name,password" line per account.
 */
public class AccountTools {
	public static final String FILE = "accounts";

	public static void delAccountFromFile(Context context, String uname) {
		File file = new File(context.getFilesDir(), FILE);
		try {
			List<String> kept = new ArrayList<String>();
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				// With limit 2, the name is the text before the first comma, so every line with
				// that name is dropped. When the file is missing, only a stack trace is printed
				// and nothing is written.
				if (!line.split(",", 2)[0].equals(uname)) {
					kept.add(line);
				}
			}
			Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
