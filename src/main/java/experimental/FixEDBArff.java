/*
 * Rewrites an ARFF file whose data records may span several lines. Header lines before the first
 * @attribute are copied unchanged. Each @attribute line is retyped to string or numeric when its
 * name is in one of the two sets and is otherwise copied, while other header lines after the first
 * @attribute are dropped. After @data, lines are joined into records that begin with EDB, and each
 * record is written out again with empty fields as ? and with quoted fields rejoined and their
 * inner quotes escaped.
 */
package experimental;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FixEDBArff {
	
	static String inFilePath = "epigrafe_old.arff";
	
	static String outFilePath = "epigrafe.arff";
	
	static Set<String> attributesToString = new HashSet<String>(Arrays.asList("trascrizione", "apparato_critico", "note_commento", 
			"norm_text", "trascrizione_nodiacr", "trascrizione_nogreek", "trascrizione_nodiacr_nogreek", "sottoenumerazione_epigrafe", "ts_testo", "created_at", "edited_at"));
	
	static Set<String> attributesToNumeric = new HashSet<String>(Arrays.asList("alt_max_lettere", "alt_min_lettere"));
	
	public static void main(String[] args) throws IOException { 
		
		BufferedReader in = new BufferedReader(new FileReader(inFilePath));
		BufferedWriter out = new BufferedWriter(new FileWriter(outFilePath));
		
		String line;
		
		boolean inData = false, inAttributes = false;
		
		// Holds the record being assembled; it stays empty until the first EDB line.
		String currentLine = "";
		
		boolean end = false;
		
		// Past the end of the file, one more record start ("EDB") writes out the last record.
		while (!end && ((line = in.readLine())!=null || (end = inData))) {
			
			if (end)
				line = "EDB";
			
			if (line.startsWith("@attribute")) {
				
				inAttributes = true;
				
				// The name is the second space-separated token, so exactly one space must follow
				// @attribute.
				String[] tokens = line.split(" ");
				
				String attName = tokens[1];
				
				if (attributesToString.contains(attName)) {
					out.write("@attribute "+ attName +" string \n");
				}	else if (attributesToNumeric.contains(attName)) {
					out.write("@attribute "+ attName +" numeric \n");
				} else {
					out.write(line + "\n");
				}
				
			} else if (line.startsWith("@data")) {
				
				out.write("@data\n");
				inData = true;
				
			} else if (inData) {
				
				// a record starts with "EDB"; other lines continue the previous record
				if (line.startsWith("EDB")) {
					
					if (!currentLine.equals("")) {
						
						String[] tokens = currentLine.split(", ");
						String newLine = "";
						
						for (int i=0; i < tokens.length; i++) {
							
							// An empty field, as in "a, , b", becomes the ARFF missing value ?.
							if (tokens[i].equals("")) {
								tokens[i] = "?";
							} else if (tokens[i].startsWith("'")) {
								
								// A quoted field holding ", " was split too; its pieces are joined
								// back up to the one that ends in a quote.
								while (i < tokens.length - 1 && (tokens[i].length() < 2 || !tokens[i].endsWith("'"))) {
									tokens[i+1] = tokens[i] + ", " + tokens[i+1];
									i++;
								}
								
								System.out.println(tokens[i]);
								
								// Once the outer quotes are stripped, each inner quote gets a
								// backslash: 'l'ora' becomes 'l\'ora'.
								tokens[i] = tokens[i].substring(1,tokens[i].length()-1);
								tokens[i] = tokens[i].replaceAll("'", "\\\\'");
								tokens[i] = "'"+tokens[i]+"'";
							}
							
							newLine += tokens[i];
							
							if (i < tokens.length -1) { 
								newLine +=", ";
							}
							
						}
						
						out.write(newLine+"\n");
						
					}
					
					currentLine = line;
					
				} else {
					
					// Continuation lines are appended with no separator, so the line break
					// disappears from the field.
					currentLine += line;
					
				}
				
			} else {
				
				// Once attributes have begun, stray header lines such as blank lines are dropped.
				if (!inAttributes) {
					out.write(line + "\n");
				}
				
			}
			
	
		}
		
		in.close();
		out.close();
		
	}

}
