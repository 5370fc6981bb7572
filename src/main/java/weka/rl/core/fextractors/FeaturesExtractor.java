/*
 * Abstract base for extractors that turn a relational schema into one flat Relation, with rows
 * built by joining values along links from the root relation. It holds the schema plus two growing
 * lists that subclasses fill while walking: attribute copies for the header (appendAttrs) and
 * merged rows (appendInstance). Both methods apply the same filter by current depth, so each row's
 * width matches the header built for the same path. setRelSchema must run before extract, and main
 * wires this order up from command-line options.
 */
package weka.rl.core.fextractors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;

public abstract class FeaturesExtractor implements OptionHandler {
  public FeaturesExtractor() {
  }

  public FeaturesExtractor(RelSchema relSchema) throws RelException {
    setRelSchema(relSchema);
  }

  /**
   * Stored by setRelSchema; its current depth decides which values and attributes are kept.
   */
  protected RelSchema relSchema;

  /**
   * Header built by appendAttrs, in the same order in which appendInstance writes values.
   */
  protected FastVector attributes = new FastVector(0);

  protected FastVector insts = new FastVector(0);

  /**
   * Subclasses compare this with the current depth so each depth level adds its attributes only
   * once.
   */
  protected int attrGenDepth = 0;

  protected boolean debug = false;

  protected Instance appendInstance(Instance current, Instance inst) {
    Relation rel = ((Relation) inst.dataset());
    int m = 0;

    Instance newInst = new Instance(0);
    // At depth 1 every value of inst is appended; deeper levels, unless debug is set, drop keys,
    // foreign keys and the class value.
    switch (rel.getRelSchema().getCurrentDepth()) {
    case 1:
      newInst = current.mergeInstance(inst);
      break;
    default:
      if (debug)
        newInst = current.mergeInstance(inst);
      else {
        // A first pass counts the kept values so the array is sized exactly; for example, 3
        // current values plus a 5-value row with one key and one foreign key give a length of 3 +
        // 3 = 6.
        int numAttrsUsed = 0;
        for (int i = 0; i < inst.numAttributes(); i++) {
          Attribute attr = rel.attribute(i);
          if (rel.isForeignKey(attr) || i == rel.classIndex()
              || rel.isKey(attr))
            ;
          else
            numAttrsUsed++;
        }

        // allocate room for values
        double[] newVals = new double[current.numAttributes() + numAttrsUsed];

        // fill in values
        for (int i = 0; i < current.numAttributes(); i++) {
          newVals[m++] = current.value(i);
        }
        for (int i = 0; i < inst.numAttributes(); i++) {
          Attribute attr = rel.attribute(i);
          if (rel.isForeignKey(attr) || i == rel.classIndex()
              || rel.isKey(attr))
            ;
          else
            newVals[m++] = inst.value(i);
        }

        // The row gets weight 1.0 and no dataset; callers set the dataset once the header Relation
        // exists.
        newInst = new Instance(1.0, newVals);
        break;
      }
    }
    return newInst;
  }

  protected void appendAttrs(Instance inst) throws RelException {
    Relation rel = ((Relation) inst.dataset());

    for (int i = 0; i < inst.numAttributes(); i++) {
      // A copy is added so the header does not share the Attribute object of the source relation.
      Attribute attr = (Attribute) rel.attribute(i).copy();
      // Uses the same test as appendInstance, so the header count equals the number of values kept
      // at this depth.
      if (relSchema.getCurrentDepth() == 1
          || !(rel.isForeignKey(attr) || i == rel.classIndex() || rel
              .isKey(attr))) {
        attributes.addElement(attr);
      } else if (debug) {
        attributes.addElement(attr);
      }
    }
  }

  public abstract Relation extract() throws RelException;

  /**
   * Method used to specify whether the extractor should be in debug mode or
   * not.
   * 
   * @param debug true if debugging is to be performed
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setRelSchema(RelSchema relSchema) throws RelException {
    // The schema is stored before the check, so it stays set even when a relation without a key
    // causes the exception.
    this.relSchema = relSchema;

    // check that every relation has a key attribute
    Enumeration e = relSchema.relations();
    Relation rel;
    while (e.hasMoreElements()) {
      rel = (Relation) e.nextElement();
      // A key index of -1 means the relation has no key attribute.
      if (rel.getKeyIndex() == -1)
        throw new RelException(
            "Key attribute has to be defined for each relation!");
    }
  }

  /**
   * Parses the options for this object.
   * <p>
   * 
   * <!-- options-start --> Valid options are:
   * <p>
   * 
   * <!-- options-end -->
   * 
   * @param options the options to use
   * @throws Exception if the option setting fails
   */
  public void setOptions(String[] options) throws Exception {
  }

  /**
   * Gets the current option settings for the OptionHandler.
   * 
   * @return the list of current option settings as an array of strings
   */
  public String[] getOptions() {
    return new String[0];
  }

  /**
   * Returns an enumeration describing the available options.
   * <p>
   * 
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    FastVector fv = new FastVector(0);
    return fv.elements();
  }

  public String toString() {
    return "";
  }

  /**
   * Main method.
   * 
   * @param args the command-line options
   */
  public static void main(String[] args) {
    try {
      FeaturesExtractor fExtractor = null;
      Reader r = null;
      Writer w = null;

      // -M gives the extractor class name plus its options, -I and -O give files (stdin and stdout
      // when empty), -D sets the maximum depth, and -d turns on debug.
      String methodString = Utils.getOption('M', args);
      String inputFileString = Utils.getOption('I', args);
      String outputFileString = Utils.getOption('O', args);
      String depthString = Utils.getOption('D', args);
      boolean debug = Utils.getFlag('d', args);
      // Unrecognised leftover arguments raise an exception before any file is opened.
      Utils.checkForRemainingOptions(args);

      if (methodString.length() > 0) {
        HashMap hm = RelUtils.nameOptions(methodString);
        methodString = (String) hm.get("name");
        fExtractor = (FeaturesExtractor) RelUtils.forName(
            FeaturesExtractor.class, (String) hm.get("name"),
            (String[]) hm.get("options"));
      } else {
        throw new Exception("No method provided");
      }

      if (inputFileString.length() == 0)
        r = new BufferedReader(new InputStreamReader(System.in));
      else
        r = new BufferedReader(new FileReader(inputFileString));
      if (outputFileString.length() == 0)
        w = new BufferedWriter(new OutputStreamWriter(System.out));
      else
        w = new BufferedWriter(new FileWriter(outputFileString));

      RelSchema relSchema = new RelSchema(r);
      if (depthString.length() > 0) {
        // The depth override is applied after the schema has been read from the input.
        relSchema.setMaxDepth(Integer.parseInt(depthString));
      }

      // Debug is set before extract so appendInstance and appendAttrs keep the key and class
      // columns.
      fExtractor.setDebug(debug);
      fExtractor.setRelSchema(relSchema);
      w.write(fExtractor.extract().toString() + "\n");
      r.close();
      w.close();
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(e.getMessage());
    }
  }
}
