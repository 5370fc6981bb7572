package weka.rl.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Class which manages the side information related additional files (.mtarff, .sarff)
 * 
 * Also implements some simulation capabilities for generating constraints.
 */
public class SideInfoManager implements OptionHandler, Serializable {

		/** Value marking an index as not constrained */
		public static final int NOT_CONSTRAINED = -1;
		
		/** Fraction of the simulated links that are simulated as "similar" */
		public static final double POSITIVE_ASSOC_RATIO = 0.4;
		
		/** S-constrains transitive closure matrix */
		protected boolean[][] SMatrix = null; // i-j: r(i)==r(j) => true
		/** D-constraints constrains matrix (not transitive closure needed) */
		protected boolean[][] DMatrix = null;
		
		/** Contains the primary key values of all instances of the relation */   
		protected ArrayList allPKs = new ArrayList();
		
		/** Contains all the primary keys as strings **/
		protected ArrayList allPKsStrings = new ArrayList();
		
		/** S-constraints unique values for all primary keys */
		protected ArrayList SConsUniq = new ArrayList(); // uniquely define id positions
		/** D-constraints unique values for primary keys */
		protected ArrayList DConsUniq = new ArrayList();
		
		/**
		 * Each row holds two instance rows (positions in allPKs), not key values. addPair replaces
		 * the array with one that is a row longer.
		 */
		protected int[][] SCons = new int[0][2]; // initial set of similar consraints
		protected int[][] DCons = new int[0][2]; // initial set of dissimilar consraints
		
		/** Index of the key attribute */
		protected int keyIndex = -1;
		protected Attribute pkAttr;
		
		protected boolean randomGenerateConstraints = false;
		/** randomly generate constraints using attributes */
		protected boolean randomGenerateConstraintsFromAttr = false;
		/** generate all possible constraints */
		protected boolean generateAllConstraints = false;
		/** percentage for randomly generating constraints from the dataset */
		protected double percentageOfDataset;
		/** attributes indexes to get values from if randomly generating constraints from attributes */
		protected int[] attrs = null;
		
		/** whether only positive pairs are generated (using the class attribute) */
		protected boolean onlypos=false;
		/** number of instances of the relation */
		protected int numConnectedComp;
		
		/** debug mode */
		protected boolean debug = false;
		/** verbose mode, also lists the similar pairs in side-information format */
		protected boolean verbose = false;

		/**
		 * Constructor of the side information manager
		 * @param r					Reader to a file containing side information constraints (.sarff)
		 * @param rel				Relation for which new constraints are generated or read.
		 * @param options			Options on how generate the constraints (for simulation)
		 * @throws Exception		When key attribute is not given, or is not declared as primary key, 
		 * 							or wrong option is specified.
		 */		
		public SideInfoManager(Reader r, Relation rel, String[] options)
				throws Exception {
			// if no primary (ID) key throw an exception
			if (!rel.isKeyDefined()) {
				throw new Exception("A primary key must exist for the given dataset");
			}
			
			// get the key index and name and box it into the key attribute
			keyIndex = rel.getKeyIndex();
			pkAttr = rel.attribute(keyIndex);
			numConnectedComp = rel.numInstances();

			// set the given options
			setOptions(options);
			
			// get all values of the primary (or ID) keys, also as strings
			for (int i = 0; i < rel.numInstances(); i++) {
				// allPKs holds the internal double value; for nominal and string keys that is the
				// value index, which getIndexOfInstance finds again through indexOfValue.
				allPKs.add(new Double(rel.instance(i).value(keyIndex)));
				switch (pkAttr.type()) {
				case Attribute.NOMINAL:
				case Attribute.STRING:
					allPKsStrings.add(rel.instance(i).stringValue(keyIndex));
					break;
				default:
					allPKsStrings.add(rel.instance(i).value(keyIndex) + "");
				}
			}
			
			// randomly generate or read constraints from a given file
			if(generateAllConstraints) {
				// Only one source is used, in this order: "-R all", then -A, then -onlypos, then
				// "-R <num>"; the file is read only when none of them is given. -onlypos still
				// takes its pair count from the -R percentage.
				generateAllConstraints(rel);
			} else if (randomGenerateConstraintsFromAttr) {
				// simulate constraints from a group of attributes
				autoGenerateContraintsFromAttr(rel);
			} else if(onlypos){
				// generate only positive constraints
				autoGenerateContraintsOnlyPos(rel);
			} else if (randomGenerateConstraints) {
				// simulate constraints using the class attribute
				autoGenerateContraints(rel);
			} else
				readFile(r);
			
			// build s-constraints matrix from associations and pairs of classes
			// add transitive closure + constraint integrity check
			transitiveClosure();
			// Must run after transitiveClosure, which fills SConsUniq and SMatrix used here.
			checkConstraintsIntegrity();
			
			if (debug) System.err.println(this.toString());
		}
		
		/**
		 * Automatically generates side-information at the specified severity from the supplied relation
		 * @param instances			Instances to generate side-information for
		 */
		protected void autoGenerateContraints(Relation instances) throws Exception {
			if (instances.classIndex() < 0)
				throw new Exception(
						"Class must be defined for auto-generating constraints!");
			Random r = new Random(RelUtils.getCommonSeed());
			int countPosPairs = 0;
			int countNegPairs = 0;
			int i;
			int j;
			int numInstances = instances.numInstances();
			// Example: 200 instances at 10% gives 20 pairs, of which 8 similar and 12 dissimilar.
			int numInstinvolved = (int)(numInstances * percentageOfDataset / 100.0);
			int numPairsToBeInvolved = numInstinvolved;
			// Truncation can leave fewer pairs than requested: 7 pairs gives posSam (int)2.8 = 2
			// and negSam (int)4.2 = 4, 6 in all.
			int posSam = (int)(numPairsToBeInvolved * POSITIVE_ASSOC_RATIO);
			int negSam = (int)(numPairsToBeInvolved * (1.0 - POSITIVE_ASSOC_RATIO));
			if(debug) System.err.println("Num instances: " + numInstances + 
						", percentage of the datatset: " + percentageOfDataset +
						", number of instances involved: " + numInstinvolved +
						", number of positive instances: " + posSam + 
						", number of negative instances: " + negSam +
						", RATIO: " + POSITIVE_ASSOC_RATIO);
			// A quota the relation has no pair for could never be met: it is dropped, as "-R all"
			// gives no pair of a kind the relation lacks.
			boolean anyPos = false, anyNeg = false;
			for (i = 0; i < numInstances && !(anyPos && anyNeg); i++)
				for (j = i + 1; j < numInstances; j++)
					if (instances.instance(i).value(instances.classIndex())
							== instances.instance(j).value(instances.classIndex())) anyPos = true;
					else anyNeg = true;
			if (!anyPos) posSam = 0;
			if (!anyNeg) negSam = 0;
			// generate pairs of instances until all of them are "similar" or "dissimilar"
			while (countPosPairs < posSam || countNegPairs < negSam) {
				// randomize the pick of two instances
				i = r.nextInt(numInstances);
				// The loop ends once both quotas are met. Pairs are drawn with replacement, so a
				// kind of pair that exists fills any quota; the same pair can be stored, and
				// counted, more than once.
				j = r.nextInt(numInstances);
				// make sure that we not compare an instance against itself
				if (i != j) {
					boolean sim = false;
					// Class values are compared as doubles with ==; a NaN value never equals
					// anything, so such a pair counts as dissimilar.
					if(instances.instance(i).value(instances.classIndex()) 
							== instances.instance(j).value(instances.classIndex())) {
						sim = true;
					}
					// store only the needed pairs (40% similar, 60% dissimilar)
					if((sim && countPosPairs < posSam) || (!sim && countNegPairs < negSam)) {
						// store the newly picked pair as similar or dissimilar constraint
						switch(pkAttr.type()){
						case Attribute.STRING:
						case Attribute.NOMINAL:
							addPair(instances.instance(i).stringValue(keyIndex),
									instances.instance(j).stringValue(keyIndex), sim);
							break;
						default:
							// A numeric key is sent as its double text, e.g. "5.0", which
							// getIndexOfInstance parses back to the same Double.
							addPair(instances.instance(i).value(keyIndex)+"",
									instances.instance(j).value(keyIndex)+"", sim);
						}
						if(sim) countPosPairs++;
						else countNegPairs++;
					}
				}	
			}
		}
		
		/**
		 * Returns the number of pairs to sample.
		 * @param rel				Instances to get the number of the pairs to sample.
		 * @return	The number of the pairs to sample.
		 */
		public int getNumOfPairsToSample(Relation rel){
			// Same formula as the generators, e.g. 200 instances at 10% gives 20.
			int numInstances = rel.numInstances();
			int numInstinvolved = (int)(numInstances * percentageOfDataset / 100.0);
			return numInstinvolved;
		}
		
		/**
		 * Automatically generates only positive side-information at the specified severity from the supplied relation
		 * @param instances			Instances to generate side-information for
		 */
		protected void autoGenerateContraintsOnlyPos(Relation instances) throws Exception {
			if (instances.classIndex() < 0)
				throw new Exception(
						"Class must be defined for auto-generating constraints!");
			Random r = new Random(RelUtils.getCommonSeed());
			int countPos = 0;
			int i;
			int j;
			int numInstances = instances.numInstances();
			// Here the percentage sets the number of positive pairs, e.g. 5 for 50 instances at
			// 10%.
			int nrConnectedComp = (int)(numInstances * percentageOfDataset / 100.0);
			if(debug) System.err.println("Num instances: " + numInstances + 
						", percentage of the datatset: " + percentageOfDataset +
						", number of connected components: " + nrConnectedComp);
			// No two rows of one class: no positive pair exists, so none is generated.
			boolean anyPos = false;
			for (i = 0; i < numInstances && !anyPos; i++)
				for (j = i + 1; j < numInstances; j++)
					if (instances.instance(i).value(instances.classIndex())
							== instances.instance(j).value(instances.classIndex())) anyPos = true;
			if (!anyPos) nrConnectedComp = 0;
			
			// The loop ends only when that many same-class pairs have been found.
			while (countPos < nrConnectedComp) {
				// Gives an index in [0, numInstances-1].
				i = (int) (numInstances * r.nextDouble());
				j = (int) (numInstances * r.nextDouble());

				if (i != j) {

						
							// only pairs with the same class value give positive constraints
							boolean sim = false;
							if(instances.instance(i).value(instances.classIndex()) 
									== instances.instance(j).value(instances.classIndex())) {
								sim = true;
							}
							if(sim && countPos < nrConnectedComp) {

									switch(pkAttr.type()){
									case Attribute.STRING:
									case Attribute.NOMINAL:
										addPair(instances.instance(i).stringValue(keyIndex),
												instances.instance(j).stringValue(keyIndex), true);
										break;
									default:
										addPair(instances.instance(i).value(keyIndex)+"",
												instances.instance(j).value(keyIndex)+"", true);
									}
									countPos++;
							}
				}
			}
		}

		
		/**
		 * Automatically generates side-information at the specified severity from the supplied relation
		 * @param instances			Instances to generate side-information for
		 */
		protected void autoGenerateContraintsFromAttr(Relation instances) throws Exception {
			// No class attribute is needed here; attrs is set because this path runs only when -A
			// was given.
			Random r = new Random(RelUtils.getCommonSeed());
			int countPos = 0;
			int countNeg = 0;
			int i;
			int j;
			int numInstances = instances.numInstances();
			int numInstInvolved = (int)(numInstances * percentageOfDataset / 100.0);
			int posSam = (int)(numInstInvolved * POSITIVE_ASSOC_RATIO);
			int negSam = (int)(numInstInvolved * (1.0 - POSITIVE_ASSOC_RATIO));
			if(debug) System.err.println("Num instances: " + numInstances + 
						", percentage of the datatset: " + percentageOfDataset +
						", number of instances involved: " + numInstInvolved +
						", number of positive instances: " + posSam + 
						", number of negative instances: " + negSam +
						", RATIO: " + POSITIVE_ASSOC_RATIO);
			// A quota the relation has no pair for could never be met: it is dropped.
			boolean anyPos = false, anyNeg = false;
			for (i = 0; i < numInstances && !(anyPos && anyNeg); i++)
				for (j = i + 1; j < numInstances; j++) {
					boolean sim = true;
					for (int index = 0; index < attrs.length; index++)
						if (instances.instance(i).value(attrs[index]) != instances
								.instance(j).value(attrs[index]))
							sim = false;
					if (sim) anyPos = true;
					else anyNeg = true;
				}
			if (!anyPos) posSam = 0;
			if (!anyNeg) negSam = 0;
			
			while (countPos < posSam || countNeg < negSam) {
				i = (int) (numInstances * r.nextDouble());
				j = (int) (numInstances * r.nextDouble());

				if (i != j) {
					// generates a positive constraint if all the attributes involved are equal, otherwise
					// for the selected instances generates a negative constraint.
					
					
					// check for identical
					boolean sim = true;

					// A pair is similar only when every listed attribute has an equal value; the
					// first difference makes it dissimilar.
					for (int index = 0; index < attrs.length; index++) {
						if (instances.instance(i).value(attrs[index]) != instances
								.instance(j).value(attrs[index])) {
							sim = false;
							break;
						}
					}
						
						if((sim && countPos < posSam) || (!sim && countNeg < negSam)) {
							switch(pkAttr.type()){
							case Attribute.STRING:
							case Attribute.NOMINAL:
								addPair(instances.instance(i).stringValue(keyIndex),
										instances.instance(j).stringValue(keyIndex), sim);
								break;
							default:
								addPair(instances.instance(i).value(keyIndex)+"",
										instances.instance(j).value(keyIndex)+"", sim);
							}
							if(sim) countPos++;
							else countNeg++;
						}
					
				}
			}

		}
		
		/**
		 * Automatically generates all possible constraints, based on the class attribute value
		 * @param instances			Instances to generate all constraints for
		 */
		protected void generateAllConstraints(Relation instances) throws Exception {
			if (instances.classIndex() < 0)
				throw new Exception(
						"Class must be defined for auto-generating constraints!");
			// Adds n(n-1)/2 pairs, e.g. 4950 for 100 instances; since addPair copies the whole
			// array on each add, the copying grows with the square of the pair count.
			int numInst = instances.numInstances();
			// generate pairs of instances for all the possible pairs
			for (int i = 0; i < numInst; i++) {
				for (int j = i + 1; j < numInst; j++) {
					boolean sim = false;
					if(instances.instance(i).value(instances.classIndex()) 
							== instances.instance(j).value(instances.classIndex())) {
						sim = true;
					}
					
					// store the newly picked pair in s-constraints or d-constraint based on its association
					switch(pkAttr.type()){
					case Attribute.STRING:
					case Attribute.NOMINAL:
						addPair(instances.instance(i).stringValue(keyIndex),
								instances.instance(j).stringValue(keyIndex), sim);
						break;
					default:
						addPair(instances.instance(i).value(keyIndex)+"",
								instances.instance(j).value(keyIndex)+"", sim);
					}
				}
			}
		}
		
		/**
		 * Reads the association lists from an .sarff file
		 * Side-info file read: should be passed as buffered reader
		 * The file must be in MT_ARFF format with section tags: %@similar and %@dissimilar
		 * 
		 * @param r					Side-info file (.sarff) to read
		 * @throws IOException		If operation with the can't be performed
		 * @throws MTARFFException	If the format of the side-info file is not alright.
		 */
		protected void readFile(Reader r) throws IOException, MTARFFException {
			// get status of a file and associations
			BufferedReader bf = new BufferedReader(r);
			String line;
			// set when at least one similar or dissimilar section was found
			boolean similar = false;
			// whether the current section holds similar (true) or dissimilar (false) associations
			boolean sim;
			
			// line number
			int lineNo = 0;
			// the line that ended a section, examined again as a possible section header
			String held = null;
			
			// fetch each line and determine its type, use MT_ARFF matching
			boolean cont = true;
			while ((line = (held != null ? held : bf.readLine())) != null) {
				if (held == null) lineNo++;
				held = null;
				// match keywords "%@similar" or "%@dissimilar"
				if (Pattern.matches("^%@similar\\s*$", line)
						|| Pattern.matches("^%@dissimilar\\s*$", line)) {
					// get all instance ids from the given file
					// e.g. 
					// %@similar
					// %100,200
					// %300,400
					similar = true;
					// Pattern.matches needs the whole line to match, so a header followed by other
					// text does not start a section.
					if (Pattern.matches("%@similar\\s*?", line)) {
						sim = true;
					} else {
						sim = false;
					}
					// read all values in the following section
					cont = true;
					while (cont && (line = bf.readLine()) != null) {
						lineNo++;
						String sep = ",";
						// Quoted IDs may contain spaces, unquoted ones may not. Both forms use the
						// same separator, so the two patterns only decide whether the line is a
						// pair.
						if (Pattern.matches(
								// %"12101587","sigir_311_pdf"
								"^%\"[\\w\\-_ ]+\",\"[\\w\\-_ ]+\"\\s*$", line)) {
							sep = ",";
						} else {
							// %100,200
							// %300,400
							if (Pattern.matches(
									// %ID200,ID300
									"^%[\\w\\-_]+,[\\w\\-_]+\\s*$", line)) {
								sep = ",";
							} else {
								cont = false;
								// The outer loop examines this line again, so a header that
								// ended the section is still recognised.
								held = line;
								continue;
							}
						}
						
	
						
						// remove % at the beginning
						line = line.substring(1);
						// Any failure here, including an ID missing from the relation, aborts the
						// whole read as an MTARFFException carrying the line number.
						try {
							// read associations in the format %<id1><SEPARATOR><id2>
							String tk1 = getToken(line, sep, 1);
							String tk2 = getToken(line, sep, 2);
		
							addPair(tk1, tk2, sim);
						} catch (Exception e) {
							throw new MTARFFException(
									"[FATAL] Parse error at line " + lineNo
										+ "\n" + e.getMessage());
						}
						
					}
				}
			}
			if (!similar) {
				throw new MTARFFException(
					"A .arff file with constraints must contain at least one similar or dissimilar pairwise associations");
			}
		}
		
		/**
		 * Get token <code>pos</code> from the string <code>in</code>, removing quotes
		 * and surrounding whitespace
		 * @param in		String to tokenize
		 * @param delim		Delimiter to use
		 * @param pos		Position of the token to fetch
		 * @return			Token string, or an empty string if there is no such token
		 */
		protected String getToken(String in, String delim, int pos) {
			// StringTokenizer skips empty tokens, so in "a,,b" token 2 is "b".
			StringTokenizer strtok = new StringTokenizer(in, delim);
			
			int _pos = 1;
			while (strtok.hasMoreTokens()) {
				if (_pos == pos)
					return strtok.nextToken().replaceAll("\"", "")
						.trim();
				else
					strtok.nextToken();
				_pos++;
	
			}
			return "";
		}
		
		/**
		 * Adds a new pair to the side information links lists after both of the IDs are verified
		 * and must exist in the given relation.
		 * @param id1				ID of the first element in the pair
		 * @param id2				ID of the second element in the pair
		 * @param isSimilar			Flag if we should add an associating pair
		 * @throws Exception		If either of the primary (or ID) keys are not found in the relation
		 */
		protected void addPair(String id1, String id2, boolean isSimilar)
			throws Exception {
			// get the indices of this instances from the primary key values,
			// if -1 not present
			int index1 = getIndexOfInstance(id1);
			// indexOf returns the first matching row, so with repeated key values the first
			// instance is used.
			int index2 = getIndexOfInstance(id2);
			
			// if primary key values not found throw an exception
			if (index1 == -1 || index2 == -1) {
				throw new Exception("Identifier " + id1 + " or " + id2
						+ " are not declared as primary keys "
						+ "in the given relation");
			}
				
			// Pairs are appended as given, without removing duplicates or reversed copies.
			if (isSimilar) {
				// add the new associations
				int tmpLen = SCons.length;
				int temp[][] = new int[tmpLen + 1][2];
				for(int i=0; i<tmpLen; i++) {
					temp[i][0] = SCons[i][0];
					temp[i][1] = SCons[i][1];
				}
				temp[tmpLen][0] = index1;
				temp[tmpLen][1] = index2;
				SCons = temp;
			} else {
					// add the new associations
					int temp[][] = new int[DCons.length + 1][2];
					for(int i=0; i<DCons.length; i++) {
						temp[i][0] = DCons[i][0];
						temp[i][1] = DCons[i][1];
					}
					temp[DCons.length][0] = index1;
					temp[DCons.length][1] = index2;
					DCons = temp;
			}
		}
		
		/**
		 * Calculate the transitive closure of the "similar" constraints. 
		 */
		protected void transitiveClosure() {
			int m, n, i;
			int i1, i2;
			// Initialize the transitive closure algorithm
			
			for (i = 0; i < SCons.length; i++) {
				i1 = SCons[i][0];
				if (!SConsUniq.contains(i1))
					SConsUniq.add(i1);
				i2 = SCons[i][1];
				if (!SConsUniq.contains(i2))
					SConsUniq.add(i2);
			}

			// SConsUniq maps a matrix position to an instance row, in order of first appearance.
			// With no similar pairs size is 0 and SMatrix becomes a 0x0 array, not null.
			int size = SConsUniq.size();
			boolean[][] transBuffer = new boolean[size][size];
			for (i = 0; i < SCons.length; i++) {
				m = SConsUniq.indexOf(SCons[i][0]);
				n = SConsUniq.indexOf(SCons[i][1]);
				transBuffer[m][n] = true;
				transBuffer[n][m] = true;
			}
				
			// Start the transitive closure algorithm
			int j, k;
			// Warshall order, j being the intermediate: if row i reaches j, i is linked to every k
			// that j reaches, and k back to i to keep the matrix symmetric. For pairs (a,b) and
			// (b,c): at j=b, i=a sets a-a and a-c. Every involved instance ends up linked to
			// itself, since an edge i-j also sets j-i.
			for (j = 0; j < size; j++) {
				for (i = 0; i < size; i++) {
					if (transBuffer[i][j]) 
					  for (k = 0; k < size; k++)
						if (transBuffer[j][k]) {
							transBuffer[i][k] = true;
							transBuffer[k][i] = true;
						}
				}
			}

			// store the s-constraints transitive closure as similarity matrix
			SMatrix=transBuffer;
			
			for (i = 0; i < DCons.length; i++) {
				i1 = DCons[i][0];
				if (!DConsUniq.contains(i1))
					DConsUniq.add(i1);
				i2 = DCons[i][1];
				if (!DConsUniq.contains(i2))
					DConsUniq.add(i2);
			}
			
			// build the d-constraints matrix (no transitive closure)
			if(DConsUniq.size() > 0) { // <- avoid exceptions
				size = DConsUniq.size();
				transBuffer = new boolean[size][size];
				for (i = 0; i < DCons.length; i++) {
					m = DConsUniq.indexOf(DCons[i][0]);
					n = DConsUniq.indexOf(DCons[i][1]);
					transBuffer[m][n] = true;
					transBuffer[n][m] = true;
				}
				DMatrix=transBuffer;
			}
		}
		
		protected void checkConstraintsIntegrity() throws RelException {
			int m = 0;
			int n = 0;
			
			for(int i=0; i<DCons.length; i++) {
				// D pairs hold instance rows; these are mapped into SMatrix positions, and only
				// pairs whose two ends both lie in the S closure can conflict. The message reports
				// those matrix positions, not keys.
				m = SConsUniq.indexOf(DCons[i][0]);
				n = SConsUniq.indexOf(DCons[i][1]);
				if(m>-1 && n>-1 && SMatrix[m][n]) {
					throw new RelException("Constraint self-violation: "+m+" and "+n+
									" dissimilar constraints are conflicting.");
				}
			}
		}
		
		/**
		 * Get the index of the given primary key from the must-connect constraints matrix
		 * @param pk		Primary key (or ID) to get the instance by
		 * @return			An integer greater than -1 means the position of this instance
		 * 					in the constraints matrix. -1 means that this
		 * 					instance is not involved in any side-information link.
		 */
		public int getSLinkPKIndex(double pk) {
			// Linear scan over the S positions. pk is the internal value, the value index for
			// nominal keys, compared with the Utils.eq tolerance rather than ==.
			for (int i = 0; i < SConsUniq.size(); i++) {
				int index = (Integer)SConsUniq.get(i);
				double value = ((Double)allPKs.get(index)).doubleValue();
				if (Utils.eq(value, pk)) return i;
			}
			return -1;
		}
		
		/**
		 * Get the index of the given primary key from the cannot-connect constraints matrix
		 * @param pk		Primary key (or ID) to get the instance by
		 * @return			An integer greater than -1 means the position of this instance
		 * 					in the constraints matrix. -1 means that this
		 * 					instance is not involved in any side-information link.
		 */
		public int getDLinkPKIndex(double pk) {
			for (int i = 0; i < DConsUniq.size(); i++) {
				int index = (Integer)DConsUniq.get(i);
				double value = ((Double)allPKs.get(index)).doubleValue();
				if (Utils.eq(value, pk)) return i;
			}
			return -1;
		}
		
		/**
		 * Get the primary key value from the side-information unique
		 * constraints values list. This is set in transitiveClosure().
		 * @param index		Index in the must-connect constraints matrix
		 * @return			Primary Key value for that instance, or -1 if the index is out of range
		 */
		public double getSLinkPKByIndex(int index) {
			if(index<SConsUniq.size() && index>-1) {
				int globalIndex = (Integer)SConsUniq.get(index);
				return ((Double)allPKs.get(globalIndex)).doubleValue();
			} else {
				return -1;
			}
		}
		
		/**
		 * Get the primary key value from the side-information unique
		 * constraints values list. This is set in transitiveClosure().
		 * @param index		Index in the cannot-connect constraints matrix
		 * @return			Primary Key value for that instance, or -1 if the index is out of range
		 */
		public double getDLinkPKByIndex(int index) {
			if(index<DConsUniq.size() && index>-1) {
				int globalIndex = (Integer)DConsUniq.get(index);
				return ((Double)allPKs.get(globalIndex)).doubleValue();
			} else {
				return -1;
			}
		}
		
		/**
		 * Checks whether two instance are referenced with each other in the 
		 * side information constraints.
		 * @param index1		First instance index to compare
		 * @param index2		Second instance index to compare
		 * @return	True if the pair is stored in the similar or dissimilar
		 * 			constraints list, false otherwise.
		 */
		public boolean isInvolvedInSideInfo(int index1, int index2) {
			// Matches a pair only in the stored order (index1, index2), and only among the raw
			// pairs, not the transitive closure.
			for (int i = 0; i < SCons.length; i++) {
				if(SCons[i][0] == index1)
					if(SCons[i][1] == index2) {
						return true;
					}
			}
			for (int i = 0; i < DCons.length; i++) {
				if(DCons[i][0] == index1)
					if(DCons[i][1] == index2) {
						return true;
					}
			}
			return false;
		}
		
		/**
		 * Fetches the index of the instance in the relation for the given primary key.
		 * @param pk				ID of the primary key of which we want to know the index for
		 * @return					Integer greater than -1 meaning the index of the instance,
		 * 							otherwise -1.
		 */
		public int getIndexOfInstance(String pk) {
			switch(pkAttr.type()) {
				case Attribute.NOMINAL:
				case Attribute.STRING:
					// An unknown label gives -1 from indexOfValue, which matches no stored value
					// index, so -1 is returned.
					return allPKs.indexOf(new Double(pkAttr.indexOfValue(pk)));
				default:
					// A non-numeric ID throws NumberFormatException here; during readFile that
					// becomes an MTARFFException.
					return allPKs.indexOf(new Double(pk));	
			}
		}
		
		/**
		 * Returns the similarity matrix, which represents the position of all
		 * instances which are involved in "positive" associations.
		 * @return		Boolean, symmetric, square matrix as result from transitive closure
		 * 				of the initial available set of constraints.
		 */
		public boolean[][] getSMatrix() {
			return SMatrix;
		}
		
		/**
		 * Returns the dissimilarity matrix, which represents the position of all
		 * instances which are involved in "negative" associations.
		 * @return		Boolean, symmetric, square matrix built from the initial
		 * 				available set of constraints, or null if there are none.
		 */
		public boolean[][] getDMatrix() {
			return DMatrix;
		}

		/**
		 * Returns the index of the key attribute
		 * @return			Integer index of the key attribute
		 */
		public int getKeyIndex() {
			return keyIndex;
		}
		
		/** Gets the size of the positive-links constraints checking as 
		 * size of the square matrix 
		 * @return				Returns the size of the S constraints matrix, or -1
		 * 						if none was calculated (no associations). */		
		public int SSize() {
			if (SMatrix == null) return -1;			
			return SMatrix.length;
		}
		
		/** Gets the size of the negative-links constraints checking as
		 * size of the square matrix 
		 * @return				Returns the size of the D constraints matrix, or -1
		 * 						if none was calculated (no associations) */
		public int DSize() {
			if (DMatrix == null) return -1;
			return DMatrix.length;
		}
		
		/**
		 * Returns the result in percentages of the ratio:
		 * connected components / possible maximum of the connected components
		 * @return		Returns a number in range [0, 100] (percentages)
		 */
		public double getSConnectedComponentsRatio() {
			// get the size
			double total = 0.0;
			// Each linked pair fills two cells, plus the diagonal; 3 instances all linked fill 9
			// of 9 cells, giving 100. With a 0x0 SMatrix this divides 0 by 0 and returns NaN.
			int length = SMatrix.length;
			for (int i = 0; i < length; i++) {
				for (int j = 0; j < length; j++) {
					if(SMatrix[i][j]) total += 1.0;
				}
			}
			// divide by the number of all cells of the matrix
			total = total / ((double) length * length);
			return total * 100;
		}

		// Implementation of the OptionHandler Interface
		
		/**
		 * Lists the options for the manager
		 * @return All available options in the manager.
		 */
		public Enumeration listOptions() {
			FastVector fv = new FastVector(2);
			fv.addElement(new Option(
					"\tIndicates that constraints have to be generated "
					+ "randomly at some percentage of the dataset.\n", "R", 1,
					"-R <num | \"all\">"));
			fv
			.addElement(new Option("\tDebug mode.\n",
					"D", 0, "-D"));
			fv.addElement(new Option("\tVerbose mode.\n",
					"V", 0, "-V"));
			fv.addElement(new Option("\tGenerate only positive constraints.\n",
					"onlypos", 0, "-onlypos"));
			fv.addElement(new Option("\tSeed.\n",
					"S", 1, "-S <num>"));
			return fv.elements();
		}

		/**
		 * Gets the options for the manager
		 * @return and array of string with the options set
		 */
		public String[] getOptions() {
			// Nine slots fit the most that can be set: -R value, -A value, -D, -V, -S value and
			// -onlypos. Unused slots are filled with "".
			String[] options = new String[9];
			int current = 0;
			
			if(randomGenerateConstraints) {
				options[current++] = "-R";
				options[current++] = percentageOfDataset + "";
			}
			if(randomGenerateConstraintsFromAttr) {
				String attrsString = "";
				for(int i = 0; i < attrs.length; i++)
					attrsString += attrs[i] + ",";
				// drop only the trailing comma
				attrsString = attrsString.substring(0, attrsString.length() - 1);
				options[current++] = "-A";
				options[current++] = attrsString;
			}
			if(generateAllConstraints) {
				options[current++] = "-R";
		 		options[current++] = "all";
			}
			
			if (debug)
				options[current++] = "-D";
			if (verbose)
				options[current++] = "-V";
			options[current++] = "-S";
			options[current++] = RelUtils.getCommonSeed() + "";
			if(onlypos) {
				options[current++] = "-onlypos";
			}

			while (current < options.length)
				options[current++] = "";
			return options;
		}

		/**
		 * Sets the options for the manager
		 * @param options	Command line options
		 */
		public void setOptions(String[] options) throws Exception {
			String percentageString = Utils.getOption('R', options);
			if (percentageString.length() != 0) {
				if(percentageString.equals("all")) {
					generateAllConstraints = true;
				} else {
					percentageOfDataset = Double
						.parseDouble(percentageString);
					randomGenerateConstraints = true;
				}
			} else {
				randomGenerateConstraints = false;
			}
			String attrsString = Utils.getOption('A', options);
			if (attrsString.length() != 0) {
				String[] s = attrsString.split(",");
				// allocate the right size
				attrs = new int[s.length];
				for (int i = 0; i < s.length; i++) {
					// -A takes comma-separated attribute indices; a part that is not an integer
					// throws NumberFormatException.
					attrs[i] = Integer.parseInt(s[i]);
				}
				randomGenerateConstraintsFromAttr = true;
			}
			debug = Utils.getFlag('D', options);
			verbose = Utils.getFlag('V', options);
			onlypos = Utils.getFlag("onlypos", options);
			String seedString = Utils.getOption('S', options);
			// The seed is kept by RelUtils, not by this object; every generator seeds its Random
			// from it, so a fixed seed and relation repeat the same pairs.
			if (seedString.length() > 0)
				RelUtils.setSeed(Integer.parseInt(seedString));

			
		}
		
		public String toString() {
			// output options
			String out = "";
			// calculate pairwise s-constraints between identical pairs T
			int count = 0;
			
			// print all pairs
			out += "S-constraints with Transitive Closure:\n--------------------------------------\n";
			out += "\t'T' = must be in the same cluster\n\n\t";
			int i, j;
			for (i = 0; i < SConsUniq.size(); i++) {
				int index = (Integer)SConsUniq.get(i);
				out += (String)allPKsStrings.get(index)+ "\t";
			}

			out += "\n";
			for (i = 0; i < SMatrix.length; i++) {
				int index = (Integer)SConsUniq.get(i);
				out += (String)allPKsStrings.get(index)+ "\t";
				for (j = 0; j < SMatrix.length; j++) {
					if(SMatrix[i][j]) out += "T\t";
					else out += "F\t";
					// count by taking into acount only the lower triangle of the matrix
					if(i > j && SMatrix[i][j]) count++;
				}
				out += "\n";
			}
			out += "\n" + count + " pairwise associations\n";
			if(debug) {
				// check if the matrix is symmetric
				boolean symmetric = true;
				for(i = 0; i < SMatrix.length; i++)
					for(j = 0; j < SMatrix[0].length; j++)
						if(SMatrix[i][j] != SMatrix[j][i]) symmetric = false;
			
				out += "Matrix symmetric: " + symmetric + "\n";
			}
			
			out += "\nD-Constraints:\n--------------------------------------\n";
			out += "\t'T' = cannot be in same cluster\n\n\t";

			// print all pairs
			for (i = 0; i < DConsUniq.size(); i++) {
				int index = (Integer)DConsUniq.get(i);
				out += (String)allPKsStrings.get(index) + "\t";
			}

			out += "\n";
			count = 0;
			if(DMatrix != null) {
				for (i = 0; i < DMatrix.length; i++) {
					int index = (Integer)DConsUniq.get(i);
					out += (String)allPKsStrings.get(index) + "\t";
					for (j = 0; j < DMatrix.length; j++) {
						if(DMatrix[i][j]) out += "T\t";
						else out += "F\t";
						// count by taking into acount only the lower triangle of the matrix
						if(i > j && DMatrix[i][j]) count++;
					}
					out += "\n";
				}
				out += "\n" + count + " pairwise associations\n";
				
				if(debug) {
					// check if the matrix is symmetric
					boolean symmetric = true;
					for(i = 0; i < DMatrix.length; i++)
						for(j = 0; j < DMatrix[0].length; j++)
							if(DMatrix[i][j] != DMatrix[j][i]) symmetric = false;
					
					out += "Matrix symmetric: " + symmetric + "\n";
				}
			} else
				out += "There are no negative constraints!\n";

			out += "\nInvolved must-link pairs   : " + SSize();
			out += "\nInvolved cannot-link pairs : " + DSize();
			out += "\nMust link component ratio   : " + this.getSConnectedComponentsRatio();

			if(verbose) {
				out += "\n\n%@similar\n";
				for(int k = 0; k < SMatrix.length; k++){
					double indexi = getSLinkPKByIndex(k);
					for(int l = k + 1; l < SMatrix.length; l++) {
						double indexj = getSLinkPKByIndex(l);
						if(SMatrix[k][l]) {
							// Keys are cast to int, so for nominal or string keys this prints
							// value indices rather than labels.
							out += "%" + (int)indexi + "," + (int)indexj + "\n";
						}
					}
				}
			}
			return out;
		}
		
		// main testing method
		public static void main(String[] args) {
			
			try {
				Reader r_mtarff = null;
				Reader r_arff = null;
				// args[0] is read as the schema and args[1] as the side-information file; the
				// whole args array is also passed on as options.
				if (args.length < 2)
					throw new Exception(
						"Usage: SideInfoManager <.mtarff filename> <.arff filename> options");
				r_mtarff = new BufferedReader(new FileReader(args[0]));
				r_arff = new BufferedReader(new FileReader(args[1]));

				RelSchema schema = new RelSchema(r_mtarff);
				SideInfoManager sim = new SideInfoManager(r_arff, schema.getRootRel(), args);
				System.out.println(sim.toString());
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(e.getMessage());
			}
		}

		
}
