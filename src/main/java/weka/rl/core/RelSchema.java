package weka.rl.core;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Utils;
import weka.rl.core.distance.RelDistance;

/**
 * Class representing relational database schema.
 * 
 * To see if it works use: java weka.rl.core.RelSchema <name of schema file>
 * 
 */

public class RelSchema implements Serializable {

	/** Name of the MTARFF file */
	public static final String MTARFF_FILE_NAME = "MTARFF";

	/** Relation keyword */
	public static final String MTARFF_RELATION = "RELATION";

	/** File keyword */
	public static final String FILENAME = "FILE";

	/** Key keyword */
	public static final String KEY = "KEY";

	/** Foreign key keyword */
	public static final String FOREIGN_KEY = "FOREIGN";

	/** Class attribute keyword */
	public static final String CLASS_NAME = "CLASS";

	/** Name of the main relation keyword */
	public static final String MAIN_NAME = "MAIN";

	/** Depth parameter keyword */
	public static final String DEPTH_NAME = "DEPTH";

	/** Distance method keyword */
	public static final String DISTANCE_NAME = "DISTANCE";

	/**
	 * Relation-related weights. Weight vector is used to determine importance
	 * of specific attributes during distance computation
	 */
	public static final String WEIGHTS_NAME = "WEIGHTS";

	/** List of attributes identification */
	public static final String LIST_NAME = "LIST";

	/** Character type of the list attr */
	public static final String LIST_TYPE_CHAR = "CHAR";

	/** String (nominal) type of the list attr */
	public static final String LIST_TYPE_STRING = "STRING";

	/** Numerical type of the list attr */
	public static final String LIST_TYPE_NUMBER = "NUMBER";

	/** Default value of the depth parameter */
	public static final int MAX_DEPTH = 2;

	/** Maximum relation list depth */
	protected int maxDepth = MAX_DEPTH;

	/** Current depth evaluation */
	protected int currentDepth = 1;

	/** Container for relations */
	protected FastVector relations = new FastVector();

	/** Pointer containers */
	protected Stack track = new Stack();

	/** Containers for distance definitions */
	protected HashMap distances = new HashMap();

	/** Containers for file names corresponding to relations */
	protected HashMap files = new HashMap();

	/** Name of the root relation file */
	private String rootfileName = null;

	/**
	 * Construct relational schema from the given input stream.
	 * 
	 * @param reader
	 *            the reader
	 * @exception IOException
	 *                if relation cannot be read from reader
	 */
	public RelSchema(Reader reader) throws Exception {

		// Tokenizer
		StreamTokenizer tokenizer = new StreamTokenizer(reader);
		// The steps run in this order because each one relies on the one before. completeStructure
		// adds the child pointers that checkWeights counts. checkRootMainRel needs every relation
		// already read.
		initTokenizer(tokenizer);

		// read relational schema structure
		readFile(tokenizer);

		// complete pointer structure
		completeStructure();

		// complete list of attributes structure
		completeListsStructure();

		// check if primary keys are real keys
		checkKeys();

		// check if defined weights constraints are satisfied
		checkWeights();

		// check root and main relations
		checkRootMainRel();
	}

	/**
	 * Copy constructor. Relations and distance methods are copied, the track
	 * stack is shared with the given schema.
	 * 
	 * @param relSchema
	 *            schema to be copied
	 */
	public RelSchema(RelSchema relSchema) {

		relations.removeAllElements();
		Enumeration e = relSchema.relations();

		while (e.hasMoreElements()) {

			Relation relation = (Relation) e.nextElement();

			// Each relation is copied and bound to this schema. The loop further down calls
			// replaceRelLinks with every copy, matching links by relation name.
			Relation relTmp = new Relation(relation);
			relTmp.setRelSchema(this);
			relations.addElement(relTmp);

			RelDistance relDist = relSchema.getDist(relation);

			if (relDist != null) {
				try {
					// A new distance object of the same class is built from the old one's options
					// instead of sharing it; it is bound to this schema once all relations are in.
					relDist = (RelDistance) RelUtils.forName(
							RelDistance.class, relDist.getClass().getName(),
							relDist.getOptions());
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println(ex.getMessage());
				}
			}

			distances.put(relation.relationName(), relDist);
		}

		// Every pair is visited, a relation with itself included, so n relations cost n*n
		// replaceRelLinks calls. updateIndices runs once all links of that relation have been
		// replaced.
		for (int i = 0; i < relations.size(); i++) {
			Relation relation = (Relation) relations.elementAt(i);
			for (int j = 0; j < relations.size(); j++) {
				Relation rel = (Relation) relations.elementAt(j);

				String relName = rel.relationName();

				relation.replaceRelLinks(rel, relName);
			}
			relation.updateIndices();
		}

		maxDepth = relSchema.maxDepth;
		currentDepth = relSchema.currentDepth;
		// The track stack is the same object, so pushes and pops on either schema are seen by
		// both.
		track = relSchema.track;

		bindDistances();
	}

	/**
	 * Binds the distances to this schema, its relations and their rows; once
	 * more after a relation was replaced (Relation.trainCV).
	 */
	protected void bindDistances() {

		for (int i = 0; i < relations.size(); i++) {
			Relation relation = (Relation) relations.elementAt(i);
			try {
				if (isDistDefined(relation))
					getDist(relation).setRelSchema(this);
			} catch (Exception ex) {
				ex.printStackTrace();
				System.err.println(ex.getMessage());
			}
		}
	}

	/**
	 * Sets up the tokenizer
	 * 
	 * @param tokenizer
	 *            the stream tokenizer
	 */
	protected void initTokenizer(StreamTokenizer tokenizer) {

		// resetSyntax drops number parsing, so numbers arrive as TT_WORD with their text in sval
		// and are converted with Double later.
		tokenizer.resetSyntax();
		tokenizer.whitespaceChars(0, ' ');
		// wordChars also covers ':', ',', '{', '}', '%' and both quotes, so the calls below must
		// follow it to take those characters back out of words.
		tokenizer.wordChars('!', '\u00FF');
		tokenizer.commentChar('%');
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');
		tokenizer.ordinaryChar(':');
		tokenizer.ordinaryChar(',');
		tokenizer.ordinaryChar('{');
		tokenizer.ordinaryChar('}');
		// Line ends become TT_EOL tokens, which is what keeps every keyword and its values on one
		// line.
		tokenizer.eolIsSignificant(true);

	}

	/**
	 * Reads the description of the relation from the given stream tokenizer.
	 * The data should be in the following form:
	 * 
	 * RELATION <relation_name> FILE <file_name> [KEY <key_name>] [CLASS
	 * <class_name> | MAIN] [FOREIGN <key_name> : <relation_name> : <key_name>
	 * ...] FILE <file_name> ...
	 * 
	 * @param tokenizer
	 *            the stream tokenizer
	 */

	protected void readFile(StreamTokenizer tokenizer) throws IOException,
			MTARFFException, Exception {

		// relDef stays null only when the first word is not RELATION, and errms throws in that
		// case.
		RelDefinition relDef = null;

		while (true) {

			// read RELATION keyword
			getFirstToken(tokenizer);
			// The end of each definition is pushed back and checked below, so EOF can only be met
			// here when the input holds no definition at all, such as an empty or comment-only
			// schema.
			if (tokenizer.ttype == StreamTokenizer.TT_EOF)
				errms(tokenizer, "premature end of file");

			if (MTARFF_RELATION.equalsIgnoreCase(tokenizer.sval)) {

				// read RELATION name
				getNextToken(tokenizer);
				relDef = new RelDefinition(tokenizer.sval);

				// EOF is not allowed right after the relation name, since at least a FILE line
				// must follow.
				getLastToken(tokenizer, false);
			} else {
				errms(tokenizer, "keyword \"RELATION\" expected");
			}

			while (true) {

				getFirstToken(tokenizer);
				if (tokenizer.ttype == StreamTokenizer.TT_EOF)
					errms(tokenizer, "premature end of file");

				// read FILE keyword
				if (FILENAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isFileDefined())
						errms(tokenizer, "the file name is already defined");

					getNextToken(tokenizer);
					relDef.setFile(tokenizer.sval);

					// The root file name is the first FILE seen in the schema, whichever relation
					// it belongs to.
					if (rootfileName == null)
						rootfileName = tokenizer.sval;

					getLastToken(tokenizer, true);
				}
				// read KEY keyword
				else if (KEY.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isKeyDefined())
						errms(tokenizer,
								"the primary key attribtue is already defined");

					getNextToken(tokenizer);
					relDef.setKey(tokenizer.sval);

					getLastToken(tokenizer, true);
				}
				// read FOREIGN keyword
				else if (FOREIGN_KEY.equalsIgnoreCase(tokenizer.sval)) {

					// FOREIGN may repeat. It takes three names split by ':' in the order
					// writeMTARFFFile writes them back: own attribute, parent relation, parent
					// attribute.
					getNextToken(tokenizer);
					String val1 = tokenizer.sval;

					getNextToken(tokenizer);
					if (tokenizer.ttype != ':')
						errms(tokenizer, "the \":\" character expected");

					getNextToken(tokenizer);
					String val2 = tokenizer.sval;

					getNextToken(tokenizer);
					if (tokenizer.ttype != ':')
						errms(tokenizer, "the \":\" character expected");

					getNextToken(tokenizer);
					String val3 = tokenizer.sval;

					relDef.addForeignKey(val1, val2, val3);

					getLastToken(tokenizer, true);
				}
				// read CLASS keyword
				else if (CLASS_NAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isClassDefined())
						errms(tokenizer,
								"the class attribute is already defined");

					getNextToken(tokenizer);
					relDef.setClassName(tokenizer.sval);

					getLastToken(tokenizer, true);
				}
				// read MAIN keyword
				else if (MAIN_NAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isMain())
						errms(tokenizer,
								"relation already defined as a main relation");

					relDef.setMain(true);

					getLastToken(tokenizer, true);
				}
				// read DISTANCE keyword
				else if (DISTANCE_NAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isDistanceNameDefined())
						errms(tokenizer,
								"the full class name of the distance method is already defined");

					getNextToken(tokenizer);
					relDef.setDistanceName(tokenizer.sval);

					getLastToken(tokenizer, true);
				}
				// read WEIGHTS keyword
				else if (WEIGHTS_NAME.equalsIgnoreCase(tokenizer.sval)) {
					// Plain nextToken is used here, so a line break before '{' reaches
					// readTableOfDoubles as TT_EOL and is reported there.
					tokenizer.nextToken();
					relDef.setWeights(readTableOfDoubles(tokenizer));

					getLastToken(tokenizer, true);
				}
				// read DEPTH
				else if (DEPTH_NAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isDepthDefined())
						errms(tokenizer,
								"the depth parameter was already defined");

					tokenizer.nextToken();
					relDef.setDepth(tokenizer.sval);

					getLastToken(tokenizer, true);
				}
				// read list keyword
				else if (LIST_NAME.equalsIgnoreCase(tokenizer.sval)) {
					// The listType codes 1 to 4 are the same numbers writeMTARFFFile switches on
					// when it writes lists back.
					tokenizer.nextToken();

					String attrName = tokenizer.sval;

					tokenizer.nextToken();
					if (tokenizer.ttype != ':')
						errms(tokenizer, "the \":\" character expected");

					int listType;

					getNextToken(tokenizer);
					if (LIST_TYPE_CHAR.equalsIgnoreCase(tokenizer.sval)) {
						listType = Relation.LIST_OF_CHARS; // character list
					} else if (LIST_TYPE_NUMBER
							.equalsIgnoreCase(tokenizer.sval)) {
						listType = Relation.LIST_OF_NUMBERS; // numeric list
					} else if (LIST_TYPE_STRING
							.equalsIgnoreCase(tokenizer.sval)) {
						listType = Relation.LIST_OF_STRINGS; // string list
					} else {
						// relational list: attr:relation:attr
						listType = Relation.LIST_OF_FOREIGN_KEYS;
						// For a relational list the stored name becomes "attr:relation:attr", for
						// example "items:Product:id".
						attrName = attrName.concat(":" + tokenizer.sval);
						tokenizer.nextToken();
						if (tokenizer.ttype != ':')
							errms(tokenizer, "the \":\" character expected");

						getNextToken(tokenizer);
						attrName = attrName.concat(":" + tokenizer.sval);
					}

					relDef.addListAttr(attrName, listType);

					getLastToken(tokenizer, true);
				} else {
					// The message offers only keywords not yet set for this relation. FOREIGN is
					// always listed because it may repeat.
					StringBuffer sb = new StringBuffer();
					sb.append("keywords \"");

					if (!relDef.isFileDefined())
						sb.append(FILENAME);

					if (!relDef.isKeyDefined()) {
						sb.append("\" or \"");
						sb.append(KEY);
					}
					if (!relDef.isClassDefined()) {
						sb.append("\" or \"");
						sb.append(CLASS_NAME);
					}
					if (!relDef.isMain()) {
						sb.append("\" or \"");
						sb.append(MAIN_NAME);
					}
					if (!relDef.isDistanceNameDefined()) {
						sb.append("\" or \"");
						sb.append(DISTANCE_NAME);
					}
					if (!relDef.isWeights()) {
						sb.append("\" or \"");
						sb.append(WEIGHTS_NAME);
					}
					if (!relDef.isDepthDefined()) {
						sb.append("\" or \"");
						sb.append(DEPTH_NAME);
					}
					sb.append("\" or \"");
					sb.append(FOREIGN_KEY);
					sb.append("\" expected");

					errms(tokenizer, sb.toString());
				}

				// The first token of the next line is read and pushed back, so the next pass of
				// this loop or of the outer one reads it again. pushBack keeps the TT_WORD type
				// given to quoted words.
				getFirstToken(tokenizer);

				tokenizer.pushBack();

				// end of current relation definition
				if (MTARFF_RELATION.equalsIgnoreCase(tokenizer.sval)
						|| tokenizer.ttype == StreamTokenizer.TT_EOF) {
					break;
				}
			}

			if (!relDef.isFileDefined())
				throw new MTARFFException("No file name specified for \""
						+ relDef.getRelationName() + "\" relation");

			// A relative file name resolves against the working directory, not the folder of the
			// schema file.
			BufferedReader br = new BufferedReader(new FileReader(relDef
					.getFileName()));
			Relation rel = new Relation(br);
			br.close();
			rel.setRelSchema(this);

			// relation name in the schema must match the one in the data file
			if (!relDef.getRelationName().equals(rel.relationName())) {
				throw new MTARFFException("The relation names don't match: - \""
						+ relDef.getRelationName() + "\" != \""
						+ rel.relationName() + "\"");
			}

			relDef.setClass(rel);
			relDef.setMain(rel);
			relDef.setDepth(rel);
			relDef.setPrimaryKey(rel);
			relDef.setParentRelations(rel);
			relDef.setWeights(rel);
			relDef.setLists(rel);

			// The duplicate check runs after the data file has been read, so the file of a
			// repeated name is still opened.
			Enumeration e = relations.elements();

			while (e.hasMoreElements()) {
				Relation relation = (Relation) e.nextElement();
				if (relation.relationName().equals(rel.relationName()))
					throw new MTARFFException("The relation \""
							+ relDef.getRelationName()
							+ "\" was already defined");
			}

			relations.addElement(rel);

			// isDistDefined treats a null entry as having no distance.
			distances.put(rel.relationName(), relDef.getDistance());
			files.put(rel.relationName(), relDef.getFileName());

			if (tokenizer.ttype == StreamTokenizer.TT_EOF)
				break;

			if (!MTARFF_RELATION.equalsIgnoreCase(tokenizer.sval))
				break;
		}
	}

	/**
	 * Finish building MTARFF structure by completing the information about
	 * pointers. Attributes foreign keys has to be related with corresponding
	 * primary key in a parent relation
	 * 
	 * @throws MTARFFException
	 *             if a relation is missing or there is no attribute with a
	 *             specified name or a selected attribute is not a primary key
	 *             of a relation, or attributes types are different
	 */
	protected void completeStructure() throws MTARFFException, RelException {

		// Each FOREIGN pointer must name an existing relation and an attribute that is that
		// relation's primary key, with the same type on both sides. Any miss throws.
		Relation fromRel;
		Relation toRel;
		String toRelName;
		String toAttrName;
		boolean found = false;

		Enumeration e1 = relations.elements();
		while (e1.hasMoreElements()) {
			fromRel = (Relation) e1.nextElement();

			Enumeration parents = fromRel.parents();
			while (parents.hasMoreElements()) {

				Pointer pointer = (Pointer) parents.nextElement();
				toRelName = pointer.getToRelName();

				Enumeration e2 = relations.elements();
				while (e2.hasMoreElements()) {

					toRel = (Relation) e2.nextElement();
					if (toRel.relationName().equals(toRelName)) {
						found = true;

						if (toRel.attribute(pointer.getToAttrName()) == null) {
							throw new MTARFFException(
									"There is no attribute with a specified name (attribute:\""
											+ pointer.getToAttrName()
											+ "\", " + "relation: \""
											+ toRel.relationName() + "\")");
						}

						if (toRel.getKeyIndex() == -1) {
							throw new MTARFFException(
									"There is no primary key defined in \""
											+ toRel.relationName()
											+ "\" relation");
						}
						toAttrName = toRel.attribute(toRel.getKeyIndex())
								.name();
						if (!pointer.getToAttrName().equals(toAttrName)) {
							throw new MTARFFException("The \""
									+ pointer.getToAttrName()
									+ "\" attribute is not a primary key " +

									"in \"" + toRel.relationName()
									+ "\" relation");
						}

						if (fromRel.attribute(pointer.getFromAttrName())
								.type() != toRel.attribute(
								pointer.getToAttrName()).type()) {
							throw new MTARFFException("The \""
									+ pointer.getFromAttrName()
									+ "\" attribute (\""
									+ fromRel.relationName()
									+ "\" relation)" +
									" and the \""
									+ pointer.getToAttrName()
									+ "\" attribute (\"" + toRel.relationName()
									+ "\" relation)" +

									" have different types");
						}

						pointer.setToRel(toRel);
						pointer.setFromRel(fromRel);

						// The reverse pointer swaps both ends. A FOREIGN on Order pointing to
						// Customer.id therefore also gives Customer a child pointer from id back
						// to the key attribute of Order.
						Pointer pt = new Pointer(toRel.relationName(), fromRel
								.relationName(),
								pointer.getToAttrName(), pointer
										.getFromAttrName());
						pt.setFromRel(toRel);
						pt.setToRel(fromRel);

						toRel.addChild(pt); // add child to parent's
						// relation

						break;
					}
				}

				if (!found) {
					throw new MTARFFException("Relation \"" + toRelName
							+ "\" does not exists");
				}

				// Reset so that each pointer must find its own target relation.
				found = false;
			}

			// update information about children links
			fromRel.updateIndices();
		}

		// Distances are bound to the schema only after all pointers are complete.
		Enumeration e = relations();
		while (e.hasMoreElements()) {
			Relation rel = (Relation) e.nextElement();
			if (isDistDefined(rel)) {
				getDist(rel).setRelSchema(this);
			}
		}
	}

	/**
	 * Finish building MTARFF structure by linking the list pointers of each
	 * relation with the relations they refer to.
	 * 
	 * @throws MTARFFException
	 *             if a relation is missing or there is no attribute with a
	 *             specified name
	 */
	protected void completeListsStructure() throws MTARFFException, RelException {

		// Unlike a foreign key, a list target only needs an existing attribute. It need not be a
		// key, types are not compared, and no child pointer is added to the target.
		Relation fromRel;
		Relation toRel;
		String toRelName;
		boolean found = false;

		Enumeration e1 = relations.elements();
		while (e1.hasMoreElements()) {
			fromRel = (Relation) e1.nextElement();

			Enumeration lists = fromRel.listsOfForeignKeys();
			while (lists.hasMoreElements()) {

				Pointer pointer = (Pointer) lists.nextElement();
				toRelName = pointer.getToRelName();

				Enumeration e2 = relations.elements();
				while (e2.hasMoreElements()) {

					toRel = (Relation) e2.nextElement();
					if (toRel.relationName().equals(toRelName)) {
						found = true;

						if (toRel.attribute(pointer.getToAttrName()) == null) {
							throw new MTARFFException(
									"There is no attribute with the specified name (attribute: \""
											+ pointer.getToAttrName()
											+ "\", " + "relation: \""
											+ toRel.relationName() + "\")");
						}

						pointer.setToRel(toRel);
						pointer.setFromRel(fromRel);

						break;
					}
				}

				if (!found)
					throw new MTARFFException("Relation \"" + toRelName
							+ "\" does not exists");

				found = false;
			}
		}
	}

	/**
	 * Check if the defined weights fit into a relations. In particular, checks
	 * weights of pointers and data attributes, checks if primary key and class
	 * attribute do not have a non zero weight value
	 * 
	 * @throws MTARFFException
	 *             if number of weights does not match number of attributes and
	 *             pointers or don't fulfill the constraints
	 */
	public void checkWeights() throws MTARFFException {

		// One weight is needed per attribute plus one per child and per parent pointer. For
		// example, 5 attributes, 1 parent and 2 children need 8 weights. The count is only right
		// once completeStructure has added the children.
		Enumeration e = relations.elements();

		while (e.hasMoreElements()) {
			Relation relation = (Relation) e.nextElement();

			if (relation.isWeights()) {
				double[] weights = relation.getWeights();

				int numAttrs = relation.numAttributes();

				int totalNumAttrs = numAttrs + relation.numberOfChildren()
						+ relation.numberOfParents();

				if (weights.length != totalNumAttrs) {
					throw new MTARFFException(
							"Wrong number of weights for \""
									+ relation.relationName() + "\" relation"
									+ ": received " + weights.length +
									" expected " + totalNumAttrs);
				}

				for (int i = 0; i < numAttrs; i++) {
					Attribute attr = relation.attribute(i);

					// Utils.eq compares with a small tolerance, so a key or class weight only has
					// to be close to zero.
					if (relation.isKey(attr) && !Utils.eq(weights[i], 0.0)) {
						throw new MTARFFException("Primary key \""
								+ attr.name() + "\" in \""
								+ relation.relationName()
								+ "\" relation has a non zero weight");
					}

					if (relation.classIndex() == attr.index()
							&& !Utils.eq(weights[i], 0.0)) {
						throw new MTARFFException("Class attribute \""
								+ attr.name() + "\" in \""
								+ relation.relationName()
								+ "\" relation has a non zero weight");
					}
				}
			}
		}

	}

	/**
	 * Check if main relation is exactly the same as the root one
	 * 
	 * @throws MTARFFException
	 *             if main and root relations are not the same
	 */
	public void checkRootMainRel() throws MTARFFException {

		// At most one MAIN relation and at most one relation with a class attribute are allowed.
		// If only one of them exists the schema passes. If both exist they must be the same
		// relation, and having neither throws.
		boolean foundMain = false;
		boolean foundRoot = false;

		Relation rootRel = getClassRel();
		Relation mainRel = getMainRel();

		Enumeration e = relations.elements();
		while (e.hasMoreElements()) {
			Relation rel = (Relation) e.nextElement();

			if (rel.isMain()) {
				if (foundMain)
					throw new MTARFFException(
							"Main relation defined multiple times");
				foundMain = true;
			}
			if (rel.classIndex() >= 0) {
				if (foundRoot)
					throw new MTARFFException(
							"Root relation (with a class attribute) defined multiple times");
				foundRoot = true;
			}
		}

		if ((rootRel == null) || (mainRel == null)) {
			if ((rootRel != null) || (mainRel != null))
				return;
			else
				throw new MTARFFException(
						"Neither root nor main relations defined");
		}

		if (!rootRel.relationName().equals(mainRel.relationName())) {
			throw new MTARFFException("Root and main relations are different");
		}
	}

	/**
	 * Check if the primary key has a sufficient number of values. The key has
	 * to have distinct (!) values
	 * 
	 * @throws MTARFFException
	 *             if primary key has insufficient number of values
	 */
	protected void checkKeys() throws MTARFFException {

		// The number of distinct key values must equal the row count, so 10 rows with 9 distinct
		// key values are rejected.
		Enumeration e = relations.elements();
		while (e.hasMoreElements()) {
			Relation relation = (Relation) e.nextElement();

			if (relation.isKeyDefined()) {
				Attribute attr = relation.attribute(relation.getKeyIndex());

				if (relation.numDstValues(attr.index()) != relation
						.numInstances()) {
					throw new MTARFFException("The primary key attribute \""
							+ attr.name() + "\" doesn't have distinct" +
							" values in \"" + relation.relationName()
							+ "\" relation");
				}
			}
		}
	}

	/**
	 * Get the distance method to be used with this relation
	 * 
	 * @param rel
	 *            relation
	 * @return distance method
	 */
	public RelDistance getDist(Relation rel) {
		return (RelDistance) distances.get(rel.relationName());
	}

	/**
	 * Set distance method for a given relation
	 * 
	 * @param rel
	 *            relation
	 * @param relDist
	 *            a distance method
	 * @throws RelException
	 */
	public void setDist(Relation rel, RelDistance relDist) throws RelException {

		if (isDistDefined(rel))
			distances.remove(rel.relationName());

		distances.put(rel.relationName(), relDist);
	}

	/**
	 * Set distance method for the rest of the relations, which distance have
	 * not been yet defined
	 * 
	 * @param relDist
	 *            distance
	 * @throws RelException
	 */
	public void setMissingDist(RelDistance relDist) throws RelException {

		// The same distance object is stored for every relation that lacked one, so any state it
		// holds is shared.
		Enumeration e = relations();
		while (e.hasMoreElements()) {
			Relation rel = (Relation) e.nextElement();

			if (!isDistDefined(rel)) {
				setDist(rel, relDist);
			}
		}
	}

	/**
	 * Check if distance method for a given relation is defined
	 * 
	 * @param rel
	 *            relation
	 * @return true if distance method is defined
	 */
	public boolean isDistDefined(Relation rel) {

		return !(distances.get(rel.relationName()) == null);
	}

	/**
	 * Check if data schema has "date" attribute(s)
	 * 
	 * 
	 * @throws RelException
	 *             data schema has "date" attribute(s)
	 */
	public void checkForDateAttributes() throws RelException {

		for (Enumeration e = relations.elements(); e.hasMoreElements();) {
			Relation rel = (Relation) e.nextElement();
			if (rel.checkForDateAttrs())
				throw new RelException(
						"\"date\" attributes are not supported yet!" + " (\""
								+ rel.relationName() + "\" relation)");
		}
	}

	/**
	 * Check if data instances are correct
	 * 
	 * @throws RelException
	 *             if a relation fails the attribute type check
	 */
	public void checkInstances() throws RelException {

		for (Enumeration e = relations.elements(); e.hasMoreElements();) {
			Relation rel = (Relation) e.nextElement();
			if (rel.checkForDateAttrs())
				throw new RelException("Wrong attribute type:" +
						" date attribute(s)" + " in \""
						+ rel.relationName() + "\" relation");
		}
	}

	/**
	 * Reads and stores a table of doubles.
	 * 
	 * @param tokenizer
	 *            the stream tokenizer.
	 * @return a table of doubles
	 * @exception IOException
	 *                if the table cannot be parsed
	 */
	protected double[] readTableOfDoubles(StreamTokenizer tokenizer)
			throws IOException {

		// Expects the current token to be '{' and stops on '}', leaving '}' current so
		// getLastToken can read the line end. For example, "{0, 1.5, 2}" gives {0.0, 1.5, 2.0} and
		// "{}" gives an empty array. A trailing comma or a line break inside the braces is
		// rejected.
		FastVector fv = new FastVector(10);

		if (tokenizer.ttype != '{') {
			errms(tokenizer, "the \"{\" character expected");
		}

		while (tokenizer.nextToken() != '}') {
			try {
				fv.addElement(new Double(tokenizer.sval));
			} catch (Exception e) {
				errms(tokenizer, "number expected");
			}

			// A '}' is pushed back so that the while condition consumes it and ends the loop.
			if (tokenizer.nextToken() == '}') {
				tokenizer.pushBack();
				continue;
			}
			if (tokenizer.ttype != ',') {
				errms(tokenizer, "the \",\" character expected");
				continue;
			}
			if (tokenizer.ttype == ',') {
				if (tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
					errms(tokenizer, "number expected");
					continue;
				}

				tokenizer.pushBack();
				continue;
			}
		}

		double[] d = new double[fv.size()];
		for (int i = 0; i < fv.size(); i++) {
			d[i] = ((Double) fv.elementAt(i)).doubleValue();
		}

		return d;
	}

	/**
	 * Finds index of the relation with name equal to the given one.
	 * 
	 * @param rel
	 *            relation
	 * @return an index of the relation or -1 if relation is not stored in the
	 *         schema
	 */
	protected int indexOfRelation(Relation rel) {

		String relName = rel.relationName();
		Relation rel2;

		for (int i = 0; i < relations.size(); i++) {
			rel2 = (Relation) relations.elementAt(i);

			if (rel2.relationName().equals(relName))
				return i;
		}

		return -1;
	}

	/**
	 * Sets maximum depth
	 * 
	 * @param maxDepth
	 *            maximum depth
	 */
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	/**
	 * Gets maximum depth
	 * 
	 * @return maximum depth
	 */
	public int getMaxDepth() {
		return maxDepth;
	}

	/**
	 * Sets current depth
	 * 
	 * @param currentDepth
	 *            current depth
	 */
	public void setCurrentDepth(int currentDepth) {
		this.currentDepth = currentDepth;
	}

	/**
	 * Gets current depth
	 * 
	 * @return current depth
	 */
	public int getCurrentDepth() {
		return currentDepth;
	}

	/**
	 * Adds the given pointer to the top of the stack
	 * 
	 * @param pointer
	 *            pointer
	 */
	public Pointer pushTrack(Pointer pointer) {
		return (Pointer) track.push(pointer);
	}

	/**
	 * Removes the top of the stack
	 */
	public Pointer popTrack() {
		// java.util.Stack throws EmptyStackException from pop and peek when it is empty, so call
		// emptyTrack first.
		return (Pointer) track.pop();
	}

	/**
	 * Returns the top of the stack
	 *
	 */
	public Pointer peekTrack() {
		return (Pointer) track.peek();
	}

	/**
	 * Tests if the stack is empty
	 * 
	 * @return true if stack is empty
	 */
	public boolean emptyTrack() {
		return track.empty();
	}

	/**
	 * Gets first token, skipping empty lines
	 */
	private void getFirstToken(StreamTokenizer tokenizer) throws IOException {

		// Blank lines are skipped. Quoted tokens are reported as TT_WORD so that keyword and name
		// checks treat them like bare words.
		while (tokenizer.nextToken() == StreamTokenizer.TT_EOL) {
		};
		if ((tokenizer.ttype == '\'') || (tokenizer.ttype == '"'))
			tokenizer.ttype = StreamTokenizer.TT_WORD;
	}

	/**
	 * Gets next token on the current line
	 */
	private void getNextToken(StreamTokenizer tokenizer) throws IOException {

		// The value must be on the same line as its keyword.
		if (tokenizer.nextToken() == StreamTokenizer.TT_EOL)
			errms(tokenizer, "premature end of line");

		if (tokenizer.ttype == StreamTokenizer.TT_EOF)
			errms(tokenizer, "premature end of file");
		else if ((tokenizer.ttype == '\'') || (tokenizer.ttype == '"'))
			tokenizer.ttype = StreamTokenizer.TT_WORD;
	}

	/**
	 * Gets token that lies at the end of the line. That is either new line
	 * symbol or end of file symbol.
	 * 
	 * @param tokenizer
	 *            the stream tokenizer
	 * @exception IOException
	 *                if token sequence is wrong
	 */
	private void getLastToken(StreamTokenizer tokenizer, boolean endOfFileOk)
			throws IOException {

		// endOfFileOk lets the last line of the schema end without a line break.
		if ((tokenizer.nextToken() != StreamTokenizer.TT_EOL)
				&& ((tokenizer.ttype != StreamTokenizer.TT_EOF) || !endOfFileOk)) {
			errms(tokenizer, "end of line expected");
		}
	}

	/**
	 * Throws error message with line number and last token read.
	 * 
	 * @param theMsg
	 *            the error message to be thrown
	 * @throws IOException
	 *             containing the error message
	 */
	private void errms(StreamTokenizer tokenizer, String theMsg)
			throws IOException {
		// Always throws. tokenizer.toString includes the current line number, which places the
		// error in the schema.
		throw new IOException(theMsg + ", read " + tokenizer.toString());
	}

	/**
	 * Get relation iterator
	 * 
	 * @return relation enumeration
	 */
	public Enumeration relations() {
		return relations.elements();
	}

	public String getRootFileName() {
		return rootfileName;
	}

	/**
	 * Get number of relations
	 * 
	 * @return number of relations
	 */
	public int size() {
		return relations.size();
	}

	public Relation getClassRel() {

		for (int i = 0; i < relations.size(); i++) {
			Relation rel = (Relation) relations.elementAt(i);

			if (rel.classIndex() >= 0)
				return rel;
		}
		return null;
	}

	public String getClassFileName() {
		// Requires a relation with a class attribute, since getClassRel returns null otherwise.
		return (String) files.get(getClassRel().relationName());
	}

	public Relation getMainRel() {

		for (int i = 0; i < relations.size(); i++) {
			Relation rel = (Relation) relations.elementAt(i);

			if (rel.isMain())
				return rel;
		}
		return null;
	}

	public Relation getRootRel() {
		// The class relation is preferred. MAIN is used only when no relation has a class
		// attribute.
		Relation rel = getClassRel();
		if (rel == null)
			rel = getMainRel();

		return rel;
	}

	/**
	 * Checks if relational schema has structure of the given one. Relations
	 * names and headers are compared, but not pointers.
	 */
	public boolean equalStructure(RelSchema relSchema) {

		// Only one direction is checked. Every relation of the given schema needs a same-named
		// compatible relation here, but extra relations here are ignored, so a.equalStructure(b)
		// and b.equalStructure(a) can differ.
		Enumeration e1 = relSchema.relations();
		while (e1.hasMoreElements()) {
			Relation rel1 = (Relation) e1.nextElement();
			boolean found = false;

			Enumeration e2 = relations();
			while (e2.hasMoreElements()) {
				Relation rel2 = (Relation) e2.nextElement();

				if (rel1.relationName().equals(rel2.relationName())) {
					if (rel1.compatibleHeaders(rel2)) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	public boolean isLists() {
		Relation rel;
		Enumeration e = relations();

		while (e.hasMoreElements()) {
			rel = (Relation) e.nextElement();
			if (rel.isLists())
				return true;
		}
		return false;
	}

	public Relation relation(String relName) {
		Relation rel;
		Enumeration e = relations();
		while (e.hasMoreElements()) {
			rel = (Relation) e.nextElement();
			if (rel.relationName().equals(relName))
				return rel;
		}
		return null;
	}

	public void replaceRel(Relation relation, String relName) {

		// The replacement keeps the position of the relation it replaces.
		for (int i = 0; i < relations.size(); i++) {
			Relation rel = (Relation) relations.elementAt(i);
			if (rel.relationName().equals(relName)) {
				relations.removeElementAt(i);
				relations.insertElementAt(relation, i);

				break;
			}
		}

		relation.setRelSchema(this);

		// Links are updated both ways: the other relations point to the new one, and the new one
		// points to the current relations.
		for (int i = 0; i < relations.size(); i++) {
			Relation rel = (Relation) relations.elementAt(i);

			rel.replaceRelLinks(relation, relName);
			relation.replaceRelLinks(rel, rel.relationName());
		}
	}

	public static String writeMTARFFFile(RelSchema relSchema, String append) {

		StringBuffer text = new StringBuffer();
		Pointer tmp = null;

		// An empty suffix becomes "_new", so written names never equal the source names.
		if (append.length() == 0)
			append = "_new";

		for (int i = 0; i < relSchema.relations.size(); i++) {

			Relation relation = (Relation) relSchema.relations.elementAt(i);

			// The suffix is added to relation names, file names and foreign targets alike, so the
			// output refers to the files that writeDataFiles creates with the same suffix.
			text.append("relation " + relation.relationName() +
					append + "\n");
			text.append("\tfile " + relation.relationName() +
					append + ".arff" + "\n");

			if (relation.classIndex() >= 0) {
				text.append("\tclass ");
				text.append(relation.classAttribute().name() + "\n");
			}

			if (relation.getKeyIndex() > -1) {
				text.append("\tkey ");
				text.append(relation.attribute(relation.getKeyIndex()).name()
						+ "\n");
			}

			if (relation.isMain())
				text.append("\tmain\n");

			Object o = relSchema.distances.get(relation.relationName());
			if (o != null)
				text.append("\tdistance \""
						+ Utils.backQuoteChars(((RelDistance) o).toSummaryString()) + "\"\n");

			// getRootRel is never null for a schema built from a reader, because checkRootMainRel
			// rejects schemas with neither a class nor a MAIN relation. Depth is written only for
			// that relation.
			if (relation.relationName().equals(
					relSchema.getRootRel().relationName()))
				text.append("\tdepth " + relSchema.maxDepth + "\n");

			Enumeration e = relation.parents();
			while (e.hasMoreElements()) {
				tmp = (Pointer) e.nextElement();
				text.append("\tforeign ");
				text.append((tmp.getFromAttrName()) + ":" + tmp.getToRelName() +
						append + ":" + tmp.getToAttrName() + "\n");
			}

			if (relation.isLists) {

				for (int j = 0; j < relation.attrTypes.length; j++) {
					if (relation.attrTypes[j] > 0) {
						text.append("\tlist ");
						switch (relation.attrTypes[j]) {
							case Relation.LIST_OF_CHARS: // character list
								text.append(relation.attribute(j).name() + ":");
								text.append("CHAR\n");
								break;
							case Relation.LIST_OF_STRINGS: // string list
								text.append(relation.attribute(j).name() + ":");
								text.append("STRING\n");
								break;
							case Relation.LIST_OF_NUMBERS: // numeric list
								text.append(relation.attribute(j).name() + ":");
								text.append("NUMBER\n");
								break;
							case Relation.LIST_OF_FOREIGN_KEYS: // relational list
								for (e = relation.lists.elements(); e.hasMoreElements();) {
									tmp = (Pointer) e.nextElement();
									if (tmp.getFromAttrName().equals(relation.attribute(j).name()))
										text.append(tmp.getFromAttrName() + ":" +
												tmp.getToRelName() + append + ":" +
												tmp.getToAttrName() + "\n");
								}
								break;
						}
					}
				}
			}

			if (relation.isWeights()) {
				text.append("\tweights {");

				for (int j = 0; j < relation.getWeights().length; j++) {
					text.append(relation.getWeights()[j]);
					if (j != relation.getWeights().length - 1)
						text.append(", ");
				}

				text.append("}");
				text.append("\n");
			}

			text.append("\n");
		}

		return text.toString();
	}

	public void writeDataFiles(String outDir, String append) throws Exception {

		if (append.length() == 0)
			append = "_new";

		Enumeration e = relations();
		while (e.hasMoreElements()) {
			Relation rel = (Relation) e.nextElement();

			Relation rel2 = new Relation(rel, false);
			rel2.setRelationName(rel2.relationName() + append);

			// Each file is written to outDir/<name><suffix>.arff, and an existing file is
			// overwritten.
			PrintWriter output = new PrintWriter(new FileOutputStream(outDir +
					"/" + rel2.relationName() + ".arff"));

			output.write(rel2.toString() + "\n");

			if (output != null)
				output.close();
		}
	}

	/**
	 * Returns description of schema
	 * 
	 * @return description of schema in internal format
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("Relational Schema: \n");
		sb.append("Depth parameter: " + maxDepth + "\n\n");

		Enumeration e = relations.elements();
		while (e.hasMoreElements()) {
			sb.append(((Relation) e.nextElement()).toSummaryString());
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Main method for testing this class.
	 * 
	 * @param args
	 *            should be name of file containing schema for a relational
	 *            dataset
	 */
	public static void main(String[] args) {

		try {
			Reader r = null;

			// With no argument the schema is read from standard input. More than one argument is
			// rejected.
			if (args.length > 1) {
				throw (new Exception("Usage: RelationalSchema <filename>"));
			}
			if (args.length == 0) {
				r = new BufferedReader(new InputStreamReader(System.in));
			} else {
				r = new BufferedReader(new FileReader(args[0]));
			}

			RelSchema schema = new RelSchema(r);
			System.out.println(schema.toString());

			// test new files writer
			System.out.println("\nMTARFF file:\n---------------\n");
			System.out.println(writeMTARFFFile(schema, ""));

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}
}
