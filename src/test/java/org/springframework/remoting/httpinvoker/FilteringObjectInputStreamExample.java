package org.springframework.remoting.httpinvoker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InvalidClassException;

/**
 * Example: reads one serialized object from the file named by the first argument through a
 * {@link FilteringObjectInputStream} with its default strategy, and prints it, or the refusal.
 * 
 */
public class FilteringObjectInputStreamExample {

	/**
	 * Read and print the object serialized in the file named by <code>args[0]</code>.
	 * 
	 * @param args the name of the file to read
	 * @throws Exception if the file cannot be read or holds no valid object
	 */
	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[0]);
				FilteringObjectInputStream stream = new FilteringObjectInputStream(in,
						FilteringObjectInputStreamExample.class.getClassLoader(), true)) {
			System.out.println(stream.readObject());
		} catch (InvalidClassException e) {
			System.out.println(e.getMessage());
		}
	}
}
