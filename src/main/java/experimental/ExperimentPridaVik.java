/*
 * Runs a relational classification experiment over numbered data splits and stores each run's
 * scores in a PostgreSQL database. For each split folder it first rewrites the .mtarff descriptors
 * so that bare .arff references carry the folder path. Then, for each configured pair, it counts
 * the training instances to choose the k values and runs RelSchema on the training and test
 * descriptors. After that it evaluates one RelSMO model and one RelIBk model per k, inserting
 * macro precision, recall, F, accuracy and elapsed time as separate rows. The single connection
 * opened at the start is used by every insert and closed after all splits.
 */
package experimental;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import weka.rl.classifiers.RelEvaluation;
import weka.rl.classifiers.functions.RelSMO;
import weka.rl.classifiers.lazy.RelIBk;
import weka.rl.core.RelSchema;

public class ExperimentPridaVik {

	private final static String DBNAME = "webkb";

	/**
	 * Each entry is used in file names such as pages_category_training.arff and
	 * webkb_pages_category_test.mtarff, and is stored as classatt in the result rows.
	 */
	private final static String[] PAIRS = {"pages_category"};

	/**
	 * Rebuilt for each configuration before runKNN is called, so it always holds the k values for
	 * the training file just counted.
	 */
	private  static int[] knnValues = null;

	public static void main(String[] args) throws IOException, SQLException {

		Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost/esiti","postgres", "<password>");

		File folder = new File("webkb_splitARFF/");
		File[] subFolders = folder.listFiles();

		// Split indices run from 1 to the number of entries in webkb_splitARFF, and each index is
		// mapped to a folder named split_<index>, so the folder should hold only those subfolders,
		// numbered without gaps.
		for (int split=1; split<=subFolders.length; split++) {

			// Runs once per split, before any configuration of that split is evaluated.
			fixArffPaths("webkb_splitARFF/split_"+split+"/");

			for (String config : PAIRS) {

				String trainingIstances = "webkb_splitARFF/split_"+split+"/"+config+"_training.arff";
				String training = "webkb_splitARFF/split_"+split+"/"+DBNAME+"_"+config+"_training.mtarff";
				String test = "webkb_splitARFF/split_"+split+"/"+DBNAME+"_"+config+"_test.mtarff";
				
				try {
					FileReader fileReader = new FileReader(trainingIstances);
					BufferedReader in = new BufferedReader(fileReader);

					// Skips the header; every line after @data, blank ones included, is then
					// counted as an instance.
					while (true) {

						if (in.readLine().equals("@data")) {
							break;
						}
					}
					
					int instanceCount = 0;
					
					while (in.readLine() != null) {
						instanceCount++;
					}
					
					fileReader.close();
					in.close();
					// The fourth k is the rounded square root of the instance count: 400 lines
					// give 20, and 150 lines give round(12.25) = 12.
					knnValues = new int[] {1,3,5,(int)Math.round(Math.sqrt(instanceCount))};
					
				} catch (IOException e) {
					
					// the schemas read this file too, so the pair is skipped
					e.printStackTrace();
					continue;
				}

				checkSchema(training,test);

				runSMO(training,test,config,split,conn);

				for (int k : knnValues) {

					runKNN(training,test,config,split,k, conn);

				}

			}

		}

		conn.close();

	}


	/**
	 * Rewrites each .mtarff file through a _copy file: a line ending in .arff with no slash is
	 * split on tabs, keeps only its first two fields, and has the folder prefixed to the second,
	 * so "pages<TAB>pages.arff" becomes "pages<TAB>webkb_splitARFF/split_1/pages.arff" for split
	 * 1. Lines that already hold a slash are left alone, so a second run changes nothing. The
	 * original file is deleted and the copy is renamed in its place.
	 */
	private static void fixArffPaths(String splitFolder) throws IOException {

		File splitPath = new File(splitFolder);

		for (File file : splitPath.listFiles())  {

			if (file.getName().endsWith(".mtarff")) {

				String filePath = file.getPath();
				String tempFilePath = filePath+"_copy";

				BufferedReader in = new BufferedReader(new FileReader(filePath));
				BufferedWriter out = new BufferedWriter(new FileWriter(filePath+"_copy"));

				String line;

				while ((line = in.readLine())!=null) {

					if (line.endsWith(".arff") && !line.contains("/")) {
						String[] tokens = line.split("\t");
						line = tokens[0]+"\t" + splitFolder + tokens[1];
					}

					out.write(line+"\n");
				}

				in.close();
				out.close();


				File inFile = new File(filePath);
				inFile.delete();

				File outFile = new File(tempFilePath);
				outFile.renameTo(new File(filePath));

			}

		}

	}

	/**
	 * Calls RelSchema's command-line entry on the training descriptor, then on the test one.
	 */
	private static void checkSchema(String training, String test)
	{
		String argv[] = new String[1];
		argv[0] = training;
		RelSchema.main(argv);

		argv = new String[1];
		argv[0] = test;
		RelSchema.main(argv);
	}

	/**
	 * Evaluates RelIBk with RIBL distance and k neighbours, then stores five rows in risultatiknn
	 * keyed by configuration, split and k; if evaluation throws, nothing is stored.
	 */
	private static void runKNN(String training, String test, String classAtt, int split, int k, Connection conn) throws SQLException {

		long startTime = System.currentTimeMillis();

		final String[] argv = new String[8];
		argv[0] = "-t";
		argv[1] = training;
		argv[2] = "-T";
		argv[3] = test;
		argv[4] = "-M";
		argv[5]	= "weka.rl.core.distance.RIBL";
		argv[6] = "-K";
		argv[7] = ""+k;             

		try {
			System.out.println(RelEvaluation.evaluateModel(new RelIBk(), argv));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Scores are read from the static RelEvaluation.eval after evaluateModel returns.
		RelEvaluation rel = RelEvaluation.eval;

		int numClasses = rel.getNumClasses();

		double macroPrecision = 0;
		double macroRecall = 0;
		double macroF = 0;
		double microAcc = 0;

		for (int i=0; i < numClasses; i++) {

			macroPrecision += rel.precision(i);
			macroRecall += rel.recall(i);
			// A class with zero precision and zero recall adds 0 to F instead of 0/0; otherwise F
			// is the harmonic mean, so precision 0.5 and recall 1.0 give 2*0.5/1.5 = 0.667.
			if (rel.precision(i) + rel.recall(i) != 0) {
				macroF += (2 * rel.precision(i) * rel.recall(i)) / (rel.precision(i) + rel.recall(i));
			}
			microAcc += rel.numTruePositives(i);

		}

		// Macro averages divide by the full class count, including classes that added 0.
		macroPrecision /= numClasses;
		macroRecall /= numClasses;
		macroF /= numClasses;
		// Accuracy is total true positives over all test instances: 10+20+30 correct out of 80
		// gives 0.75.
		microAcc /= rel.numInstances();

		// Seconds from just before evaluation up to here, so training, testing and scoring are all
		// counted.
		double time = (System.currentTimeMillis()-startTime)/1000.0;

		PreparedStatement ps = conn.prepareStatement("INSERT INTO risultatiknn (classatt, split, k, misura, valore) VALUES (?,?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setInt(3, k);
		ps.setString(4, "precision");
		ps.setDouble(5, macroPrecision);
		ps.executeUpdate();

		ps = conn.prepareStatement("INSERT INTO risultatiknn (classatt, split, k, misura, valore) VALUES (?,?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setInt(3, k);
		ps.setString(4, "recall");
		ps.setDouble(5, macroRecall);
		ps.executeUpdate();

		ps = conn.prepareStatement("INSERT INTO risultatiknn (classatt, split, k, misura, valore) VALUES (?,?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setInt(3, k);
		ps.setString(4, "f");
		ps.setDouble(5, macroF);
		ps.executeUpdate();

		ps = conn.prepareStatement("INSERT INTO risultatiknn (classatt, split, k, misura, valore) VALUES (?,?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setInt(3, k);
		ps.setString(4, "accuracy");
		ps.setDouble(5, microAcc);
		ps.executeUpdate();	

		ps.close();

		ps = conn.prepareStatement("INSERT INTO risultatiknn (classatt, split, k, misura, valore) VALUES (?,?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setInt(3, k);
		ps.setString(4, "time");
		ps.setDouble(5, time);
		ps.executeUpdate();

		ps.close();



	}

	/**
	 * Follows the same flow as runKNN, but for RelSMO with complexity 0.1 and the quoted kernel
	 * option, writing rows to risultatismo without a k column.
	 */
	private static void runSMO(String training, String test, String classAtt, int split, Connection conn) throws SQLException {

		long startTime = System.currentTimeMillis();

		final String[] argv = new String[8];

		argv[0] = "-t";
		argv[1] = training;
		argv[2] = "-T";
		argv[3] = test;
		argv[4] = "-C";
		argv[5] = "0.1";
		argv[6] = "-K";
		argv[7] = "\"weka.rl.core.kernel.RConvKernel -K 1 -Q weka.rl.core.kernel.set.RIBLKernel\"";	

		try {
			System.out.println(RelEvaluation.evaluateModel(new RelSMO(), argv));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		RelEvaluation rel = RelEvaluation.eval;

		int numClasses = rel.getNumClasses();

		double macroPrecision = 0;
		double macroRecall = 0;
		double macroF = 0;
		double microAcc = 0;

		for (int i=0; i < numClasses; i++) {

			macroPrecision += rel.precision(i);
			macroRecall += rel.recall(i);
			if (rel.precision(i) + rel.recall(i) != 0) {
				macroF += (2 * rel.precision(i) * rel.recall(i)) / (rel.precision(i) + rel.recall(i));
			}
			microAcc += rel.numTruePositives(i);

		}

		macroPrecision /= numClasses;
		macroRecall /= numClasses;
		macroF /= numClasses;
		microAcc /= rel.numInstances();

		double time = (System.currentTimeMillis()-startTime)/1000.0;

		PreparedStatement ps = conn.prepareStatement("INSERT INTO risultatismo (classatt, split, misura, valore) VALUES (?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setString(3, "precision");
		ps.setDouble(4, macroPrecision);
		ps.executeUpdate();

		ps = conn.prepareStatement("INSERT INTO risultatismo (classatt, split, misura, valore) VALUES (?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setString(3, "recall");
		ps.setDouble(4, macroRecall);
		ps.executeUpdate();

		ps = conn.prepareStatement("INSERT INTO risultatismo (classatt, split, misura, valore) VALUES (?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setString(3, "f");
		ps.setDouble(4, macroF);
		ps.executeUpdate();

		ps = conn.prepareStatement("INSERT INTO risultatismo (classatt, split, misura, valore) VALUES (?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setString(3, "accuracy");
		ps.setDouble(4, microAcc);
		ps.executeUpdate();	

		ps.close();

		ps = conn.prepareStatement("INSERT INTO risultatismo (classatt, split, misura, valore) VALUES (?,?,?,?)");
		ps.setString(1, classAtt);
		ps.setInt(2, split);
		ps.setString(3, "time");
		ps.setDouble(4, time);
		ps.executeUpdate();

		ps.close();


	}





}
