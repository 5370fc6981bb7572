package weka.rl.core.kernel.set;

import java.io.FileWriter;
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
 * All-walks kernel on labeled graphs from Gaertners paper.
 * 
 * Accepts 4 parameters: 
 * - kernel type 
 * - gamma parameter 
 * - flag for simple kernel
 * - normalization type 
 * 
 */
public class AllWalksKernel extends SetKernel {

  /**
   * Attribute names looked up in the relation named "bond" of each schema.
   */
  public static final String ATOM_1 = "atom1";
  public static final String ATOM_2 = "atom2";
  public static final String BOND_TYPE = "bondtype";

  /** 
   * Type of kernel (1-exponential, 2-geometric) 
   */
  protected int kernelType = 1;

  /** 
   * Value for gamma parameter (constrained to 0<gamma<1) 
   */
  protected double gamma = 0.5;

  /** 
   * Flag for use of simple 0-1 adjacency matrix
   */
  protected boolean simpleKernel = false;

  

  
  
  /**
   *
   * @param val1 : index of the bag of interest in the first relation
   * @param val2 : index of the bag of interest in the second relation
   * @param attrTo1 : nominal attribute pointing towards the relation of interest
   * @param attrTo2 : nominal attribute pointing towards the relation of interest
   * @param rel1 : first data relation
   * @param rel2 : second data relation
   * @param sameRel : flag of belonging of the two bags to the same relation
   * @return the kernel value
   * @throws RelException
   */
  @Override
  public double computeSetKernel(double val1, double val2, Attribute attrTo1,
          Attribute attrTo2, Relation rel1, Relation rel2, boolean norm,
          boolean sameRel) throws RelException {

    int[] indx1 = rel1.getIndices(attrTo1, val1);
    int[] indx2 = rel2.getIndices(attrTo2, val2);
    int n1 = indx1.length;  // size of valence set 1
    int n2 = indx2.length;  // size of valence set 2
    int keyIndx1 = rel1.getKeyIndex();
    int keyIndx2 = rel2.getKeyIndex();

    double kernel;

    FastVector commonVertices = new FastVector();

    // Each product-graph vertex is a pair of equal instances, one from each bag, named
    // "key1<->key2"; keys must not contain "<->" because the name is split on it later.
    if (n1 > 0 && n2 > 0) {

      // determine common vertices
      Instance i1, i2;
      for (int i = 0; i < n1; i++) {
        i1 = rel1.instance(indx1[i]);
        for (int j = 0; j < n2; j++) {
          i2 = rel2.instance(indx2[j]);
          if (Relation.equalInstances(i1, i2)) {
            commonVertices.addElement(i1.stringValue(keyIndx1) + "<->"
                    + i2.stringValue(keyIndx2));
          }
        }
      }

      // No common vertex pairs means an empty product graph, which scores 0.
      if (commonVertices.size() == 0) {
        return 0;
      }
      EMatrix em = new EMatrix(commonVertices.size(), commonVertices.size());
      // set row and column names
      try {
        em.setColumnNames(commonVertices);
        em.setRowNames(commonVertices);
      } catch(Exception e) {
        throw new RelException(e.getLocalizedMessage());
      }  
      
      Relation relBond1;
      Relation relBond2;
      // fill the adjacency matrix for the associated non-sink graph
      for (int i = 0; i < commonVertices.size(); i++) {
        String name1 = (String) commonVertices.elementAt(i);
        String[] ids1 = name1.split("<\\->");
        for (int j = i + 1; j < commonVertices.size(); j++) {
          String name2 = (String) commonVertices.elementAt(j);
          String[] ids2 = name2.split("<\\->");

          relBond1 = rel1.getRelSchema().relation("bond");
          relBond2 = rel2.getRelSchema().relation("bond");

          Attribute pkAtom1 = rel1.attribute(rel1.getKeyIndex());
          Attribute pkAtom2 = rel2.attribute(rel2.getKeyIndex());

          // get the indices of the bonds
          Attribute atom1_1 = relBond1.attribute(ATOM_1);
          Attribute atom1_2 = relBond1.attribute(ATOM_2);
          Attribute atom2_1 = relBond2.attribute(ATOM_1);
          Attribute atom2_2 = relBond2.attribute(ATOM_2);
          Attribute attrBondType1 = relBond1.attribute(BOND_TYPE);
          Attribute attrBondType2 = relBond2.attribute(BOND_TYPE);
          
          int ind1;
          int ind2;

          // Two pair-vertices are joined only if graph 1 has a bond between ids1[0] and ids2[0] and
          // graph 2 has one between ids1[1] and ids2[1]; a bond is stored once, in either
          // direction, and -1 means no such bond.
          ind1 = relBond1.coocurence(atom1_1.index(), atom1_1.indexOfValue(ids1[0]),
                  atom1_2.index(), atom1_2.indexOfValue(ids2[0]));
          if (ind1 == -1)
            ind1 = relBond1.coocurence(atom1_1.index(), atom1_1.indexOfValue(ids2[0]),
                    atom1_2.index(), atom1_2.indexOfValue(ids1[0]));

          ind2 = relBond2.coocurence(atom2_1.index(), atom2_1.indexOfValue(ids1[1]),
                  atom2_2.index(), atom2_2.indexOfValue(ids2[1]));
          if (ind2 == -1)
            ind2 = relBond2.coocurence(atom2_1.index(), atom2_1.indexOfValue(ids2[1]),
                    atom2_2.index(), atom2_2.indexOfValue(ids1[1]));

          if (ind1 != -1 && ind2 != -1) {     //if edges exist

            if (simpleKernel) {
              // Bond types are compared as the integer codes of their attribute values.
              int type1 = (int) relBond1.instance(ind1).value(attrBondType1);
              int type2 = (int) relBond2.instance(ind2).value(attrBondType2);
              if (type1 == type2) {
                em.setElement(name1, name2, 1.0);
                em.setElement(name2, name1, 1.0);
              }
            } else {
              double kernelBond;
              double kernelAtom1;
              double kernelAtom2;
              try {
                kernelBond = this.rConvKernel.elemKernel(relBond1.instance(ind1),
                        relBond2.instance(ind2));
                Instance i1_1 = rel1.getInstance(pkAtom1.indexOfValue(ids1[0]));
                Instance i1_2 = rel1.getInstance(pkAtom1.indexOfValue(ids2[0]));
                kernelAtom1 = rConvKernel.elemKernel(i1_1, i1_2);

                Instance i2_1 = rel2.getInstance(pkAtom2.indexOfValue(ids1[1]));
                Instance i2_2 = rel2.getInstance(pkAtom2.indexOfValue(ids2[1]));
                kernelAtom2 = rConvKernel.elemKernel(i2_1, i2_2);
              } catch (Exception e) {
                throw new RelException(e.getMessage());
              }
              // The edge weight is the product of the two atom kernels and the bond kernel.
              kernel = kernelAtom1 * kernelBond * kernelAtom2;
              em.setElement(name1, name2, kernel);
              em.setElement(name2, name1, kernel);
            }
          }  // end if
        }  // end for j
      }  // end for i

      // save the adjacency matrix to a file
      try {
        // Each call writes a new file named after the current millisecond in the working
        // directory; calls in the same millisecond write the same file, and any I/O failure aborts
        // the kernel.
        FileWriter w = new FileWriter("adj.matrix"
                + (System.currentTimeMillis()));
        em.write(w);
        w.close();
      } catch (Exception e) {
        throw new RelException(e.getMessage());
      }

      // return the computed kernel for all walks
      try {
        switch (kernelType) {
          case 1:
            // Sums every entry of (I - gamma*A)^-1, which equals the sum over k of gamma^k A^k
            // when that series converges; a 1 x 1 zero adjacency gives 1.
            EMatrix eye = EMatrix.eye(commonVertices.size());

            return eye.add(em.multiplyByScalar(-gamma)).getInverse().sum();
          default:
            throw new RelException("Kernel type not recognized.");
        }
      } catch (Exception e) {
        throw new RelException(e.getMessage());
      }
    } else {

      // Two empty bags score 1, one empty bag scores 0.
      if (n1 == 0 && n2 == 0) {
        return 1.0;	//to account for empty bags
      } else {
        return 0.0;
      }

    }
  }

  /**
   * @param m
   * @return
   * @throws RelException
   */
  @Override
  public double compute(EMatrix m) throws RelException {

    // This kernel produces values only through computeSetKernel.
    throw new RelException("This method can not be called from here!");
  }

  /**
   * Parses a given list of options. 
   */
  @Override
  public void setOptions(String[] options) throws Exception {

    // These checks run before super.setOptions, so a rejected -T or -G leaves normType unchanged
    // while kernelType or gamma may already be updated.
    String typeString = Utils.getOption('T', options);
    if (typeString.length() != 0) {
      kernelType = Integer.parseInt(typeString);
    }
    if (kernelType == 2) {
      throw new Exception("Kernel type not supported yet.");
    } else if (kernelType != 1) {
      throw new Exception("Kernel type not recognized.");
    }

    String gammaString = Utils.getOption('G', options);
    if (gammaString.length() != 0) {
      gamma = Double.parseDouble(gammaString);
    }
    // The range check also applies to the current gamma when -G is absent.
    if (gamma <= 0 || gamma >= 1) {
      throw new Exception("The gamma parameter not in (0,1).");
    }

    simpleKernel = Utils.getFlag('S', options);

    super.setOptions(options);
  }

  
  /**
   * Gets the current settings of the RelationalObject
   * 
   * @return an array of strings suitable for passing to setOptions
   */
  @Override
  public String[] getOptions() {

    String[] options = super.getOptions();
    // Five extra slots: -T, its value, -G, its value, then -S or "" so the length stays fixed;
    // toSummaryString skips the blank.
    String[] optionsNew = new String[options.length + 5];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    int current = options.length;

    optionsNew[current++] = "-T";
    optionsNew[current++] = "" + kernelType;
    
    optionsNew[current++] = "-G";
    optionsNew[current++] = "" + gamma;
    
    if (simpleKernel) {
      optionsNew[current++] = "-S";
    } else {
      optionsNew[current++] = "";
    }
    return optionsNew;
  }

  /**
   * Returns an enumeration describing the available options.
   *
   * @return an enumeration of all the available options.
   */
  @Override
  public Enumeration listOptions() {

    FastVector fv = new FastVector(1);

    fv.addElement(new Option("\tType of the kernel (exponential or geometric) (default 1).",
            "T", 1, "-T <num>"));
    fv.addElement(new Option("\tThe gamma parameter (values only in (0,1)).", "G", 1,
            "-G <num>"));
    fv.addElement(new Option("\tUse simple 0-1 adjacency matrix.", "S", 0,
            "-S"));

    return fv.elements();
  }

  
  
  /**
   * Returns a summary of the object
   */
  @Override
  public String toSummaryString() {

    StringBuffer text = new StringBuffer();

    text.append(this.getClass().getName());
    String[] ss = getOptions();
    for (int i = 0; i < ss.length; i++) {
      if (ss[i] == null || ss[i].trim().length() == 0) {
        continue;
      }
      text.append(" ");
      text.append(ss[i]);
    }

    return text.toString();
  }

  @Override
  public String toString() {

    String s = super.toString()
            + ("\nKernel type: " + kernelType + "\n")
            + ("Gamma: " + gamma + "\n")
            + ("Simple kernel: " + simpleKernel + "\n");

    return s;
  }
}
