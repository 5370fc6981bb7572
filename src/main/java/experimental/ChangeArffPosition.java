package experimental;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ChangeArffPosition {


	public static void main(String[] args) throws IOException {


		BufferedReader in = new BufferedReader(new FileReader("pages_old.arff"));
		BufferedWriter out = new BufferedWriter(new FileWriter("pages.arff"));

		String line;

		// Header lines are copied unchanged up to and including the @data marker.
		while (!((line = in.readLine()).startsWith("@data"))) {
			out.write(line+"\n");
		}
		out.write(line+"\n");

		while ((line = in.readLine())!= null) {

			// A blank line is copied as it is.
			if (line.trim().length() == 0) {
				out.write(line+"\n");
				continue;
			}

			String[] tokens = line.split(",");

			// Every column except the last two is copied, each followed by a comma and a space.
			for (int i=0; i<tokens.length-2; i++) {

				out.write(tokens[i]+", ");

			}

			// swap the last two columns
			out.write(tokens[tokens.length-1]+", ");
			out.write(tokens[tokens.length-2]+"\n");

		}

		in.close();
		out.close();


	}

}
