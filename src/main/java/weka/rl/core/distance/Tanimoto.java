package weka.rl.core.distance;

import java.util.ArrayList;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Tanimoto distance between sets represented as lines of a matrix.
 * If standardDiff is set, the difference of the parent class is used.
 */

public class Tanimoto extends IntersectionBasedDist implements Reflexible, Symmetrizable {

   /**
    * Set by the -S flag; when true, difference() defers entirely to the parent.
    */
   protected boolean         standardDiff     = false;

   /**
    * Constructor for use as a class. Not to be used for listing options.
    */
   public Tanimoto() throws RelException {
   }

   /**
    * Computes the distance between the two sets represented as lines of the given
    * matrix.
    */
   public double compute(EMatrix m) throws RelException {
      int set1Size = m.numRows();
      int set2Size = m.numColumns();

      ArrayList ar = matrixMin(m, error);
      int common = ar.size();

      // Elements in exactly one set over elements in the union: sizes 3 and 4 sharing 2 give 3/5,
      // and identical sets give 0.
      return (double) (set1Size + set2Size - 2 * common) / (double) (set1Size + set2Size - common);
   }

   /**
    * Difference of two instances on one attribute. Checks run in this order: missing values, key
    * matrices, set-key matrices, then plain attributes.
    */
   public double difference(Relation rel, int index, Instance inst1, Instance inst2) throws RelException {
      double val1 = inst1.value(index);
      double val2 = inst2.value(index);

      if (standardDiff)
         return super.difference(rel, index, inst1, inst2);

      // Check if any value is missing.
      if (Instance.isMissingValue(val1) || Instance.isMissingValue(val2)) {
         // If both are missing
         if (Instance.isMissingValue(val1) && Instance.isMissingValue(val2))
            return 0;

         // Exactly one missing value counts as maximally different.
         return 1;
      }

      // keys with a distance matrix
      if (attrsMatrixPK.containsKey(rel.attribute(index).name())) {
         int keyIndex = rel.getKeyIndex();

         EMatrix em = (EMatrix) attrsMatrixPK.get(rel.attribute(index).name());
         // type of the key attribute
         switch (rel.attribute(keyIndex).type()) {
            case Attribute.NUMERIC:
               // A numeric key is looked up by its string form, e.g. 3.0 becomes "3.0", so matrix
               // labels must match that format.
               return em.getElement("" + inst1.value(keyIndex), "" + inst2.value(keyIndex));
            default:
               // Other key types are looked up by their value index.
               return em.getElement((int) inst1.value(keyIndex), (int) inst2.value(keyIndex));
         }
      }
      // key is a set
      else if (attrsMatrixPKSet.containsKey(rel.attribute(index).name())) {
         EMatrix em = (EMatrix) attrsMatrixPKSet.get(rel.attribute(index).name());

         try {
            // The nominal labels are passed, not their indices.
            return attrMatrixDifference(em, rel.attribute(index).value((int) val1), rel.attribute(index).value((int) val2));
         }
         catch (Exception e) {
            // Only the message is kept; the original exception type and stack are dropped.
            throw new RelException(e.getMessage());
         }
      }

      // plain attributes
      else {
         switch (rel.attribute(index).type()) {
            case Attribute.NOMINAL:
               // Nominal values compare by index: the same label gives 0, any other gives 1.
               if ((int) val1 == (int) val2)
                  return 0;
               return 1;
            case Attribute.NUMERIC:
               // This early return also covers two zeros, where the ratio below would be 0/0.
               if (val1 == val2)
                  return 0;

               double v1 = norm.norm(rel, val1, index);
               double v2 = norm.norm(rel, val2, index);
               // Relative difference of normalized values, e.g. 0.2 and 0.6 give 0.4 / 0.8 = 0.5.
               return Math.abs(v1 - v2) / (v1 + v2);
            default:
               // Other attribute types never contribute.
               return 0;
         }
      }
   }

   /**
    * Parses a given list of options controlling the distance.
    * 
    * @param options the list of options as an array of strings
    * @throws Exception if an option is not supported
    */
   public void setOptions(String[] options) throws Exception {

      // -S is a flag; leaving it out resets to the Tanimoto-specific difference.
      if (Utils.getFlag('S', options)) {
         standardDiff = true;
      }
      else
         standardDiff = false;
      super.setOptions(options);
   }

   /**
    * Gets the current settings of the distance.
    * 
    * @return an array of strings suitable for passing to setOptions()
    */
   public String[] getOptions() {
      String[] options = super.getOptions();
      String[] optionsNew = new String[options.length + 1];

      System.arraycopy(options, 0, optionsNew, 0, options.length);

      if (standardDiff == true) {
         optionsNew[options.length] = "-S";
      }
      else {
         // An empty entry keeps the array length fixed when -S is off.
         optionsNew[options.length] = "";
      }

      return optionsNew;
   }

   /**
    * Returns an enumeration describing the available options.
    * 
    * @return an enumeration of all the available options.
    */
   public Enumeration listOptions() {
      FastVector fv = new FastVector();
      Enumeration e;

      // get all options from the parent classes
      e = super.listOptions();
      while (e.hasMoreElements()) {
         Option o = (Option) e.nextElement();
         fv.addElement(o);
      }

      fv.addElement(new Option("\tTo get the standard difference.\n", "S", 0, "-S"));

      return fv.elements();
   }

   /**
    * Returns a string describing this distance.
    * 
    * @return a description of this distance
    */
   public String toString() {
      return super.toString() + "Difference Function" + standardDiff + "\n" + "==============\n";
   }
}
