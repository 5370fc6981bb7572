package weka.rl.core.fextractors;

import java.util.Enumeration;
import java.util.Stack;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * Flattens the schema into one row per path from a root instance to the end of the link traversal.
 * A row holds the merged values of every instance on that path.
 */
public class AllPathsExtractor extends FeaturesExtractor {
  public AllPathsExtractor() {
  }

  public AllPathsExtractor(RelSchema relSchema) throws RelException {
    super(relSchema);
  }

  /**
   * Holds the key values of the instances on the current path. Each call of extract(Instance,
   * Instance) pushes on entry and pops on exit, so the top is always the key of the caller's
   * instance.
   */
  protected Stack recursion = new Stack();

  /**
   * Path type set by -T. 1 never steps back to the instance it came from over the inverse link, 2
   * follows every link, and any other value follows no link.
   */
  protected int type = 1;

  public Relation extract() throws RelException {
    if (relSchema.isLists()) {
      throw new RelException("Lists in the rel schema present!");
    }

    Relation rootRel = relSchema.getRootRel();
    for (int i = 0; i < rootRel.numInstances(); i++) {
      Instance inst = rootRel.instance(i);
      extract(new Instance(0), inst);
    }

    insts.trimToSize();

    Relation data = new Relation(
        rootRel.relationName() + "_depth" + relSchema.getMaxDepth(), attributes,
        insts.size());

    int max = -Integer.MAX_VALUE;
    for (int i = 0; i < insts.size(); i++) {
      Instance inst = (Instance) insts.elementAt(i);
      if (max < inst.numAttributes()) {
        max = inst.numAttributes();
      }
    }

    // set dataset
    for (int i = 0; i < insts.size(); i++) {
      Instance inst = (Instance) insts.elementAt(i);
      // a path that ends above the deepest level has that level's values missing
      inst = inst.mergeInstance(new Instance(attributes.size() - inst.numAttributes()));
      inst.setDataset(data);
      data.add(inst);
    }
    return data;
  }

  public void extract(Instance current, Instance inst) throws RelException {
    int maxDepth = relSchema.getMaxDepth();
    int currentDepth = relSchema.getCurrentDepth();

    Relation rel = ((Relation) inst.dataset());
    Pointer track = null;
    if (!relSchema.emptyTrack())
      track = relSchema.peekTrack();
    // Stays -1 for a root instance. It is only compared with keys reached over the inverse link.
    double prevKeyVal = -1;
    if (!recursion.empty()) {
      prevKeyVal = ((Double) recursion.peek()).doubleValue();
    }
    recursion.push(new Double(inst.value(rel.getKeyIndex())));

    // Added now so that it remains a row when no link leads on. It is removed below once a link
    // leads to another instance, so only path ends become rows.
    Instance newInst = appendInstance(current, inst);
    insts.addElement(newInst);
    // Attributes are generated once per depth, from the first instance reached at that depth.
    if (attrGenDepth < currentDepth) {
      appendAttrs(inst);
      attrGenDepth++;
    }

    // A negative maximum means unlimited depth. With maximum 2, an instance at depth 1 descends to
    // depth 2, and one at depth 2 stops.
    if ((maxDepth >= 1 && (currentDepth + 1) <= maxDepth) || maxDepth < 0) {
      relSchema.setCurrentDepth(currentDepth + 1);

      boolean instRemoved = false;
      for (int i = 0; i < rel.links().size(); i++) {
        Pointer pt = ((Pointer) rel.links().elementAt(i));
        Relation toRel = pt.getToRel();
        Attribute attrFrom = rel.attribute(pt.getFromAttrIndex());
        Attribute attrTo = toRel.attribute(pt.getToAttrIndex());
        int keyIndexTo = toRel.getKeyIndex();

        double val = RelDistance.convertValue(attrFrom, attrTo, inst
            .value(attrFrom));
        int[] indx = toRel.getIndices(attrTo, val);

        switch (type) {
        case 1:
          // going back along the link we came from: skip the instance we came from
          if (!relSchema.emptyTrack() && track.equalPointerInverse(pt)) {
            relSchema.pushTrack(pt);
            for (int j = 0; j < indx.length; j++) {
              // Utils.eq compares within a small tolerance, so keys stored as doubles still match.
              if (!Utils
                  .eq(prevKeyVal, toRel.instance(indx[j]).value(keyIndexTo))) {
                if (!instRemoved) {
                  insts.removeElementAt(insts.indexOf(newInst));
                  instRemoved = true;
                }
                extract(newInst, toRel.instance(indx[j]));
              }
            }
            relSchema.popTrack();
          } else {
            // any other link: follow all matching instances
            relSchema.pushTrack(pt);
            for (int j = 0; j < indx.length; j++) {
              if (!instRemoved) {
                insts.removeElementAt(insts.indexOf(newInst));
                instRemoved = true;
              }
              extract(newInst, toRel.instance(indx[j]));
            }
            relSchema.popTrack();
          }
          break;
        case 2:
          // follow every link to all matching instances
          relSchema.pushTrack(pt);
          for (int j = 0; j < indx.length; j++) {
            if (!instRemoved) {
              insts.removeElementAt(insts.indexOf(newInst));
              instRemoved = true;
            }
            extract(newInst, toRel.instance(indx[j]));
          }
          relSchema.popTrack();
          break;
        default:
          break;
        }
      }

      // Restored so that sibling links, and the caller's later links, see this instance's depth.
      relSchema.setCurrentDepth(currentDepth);
    }
    recursion.pop();
  }

  /**
   * Parses the options for this object.
   * <p>
   * 
   * <!-- options-start --> Valid options are:
   * <p>
   * 
   * <pre>
   * -T &lt;num&gt;
   *  Type of paths to extract.
   * </pre>
   * 
   * <!-- options-end -->
   * 
   * @param options the options to use
   * @throws Exception if the option setting fails
   */
  public void setOptions(String[] options) throws Exception {
    String typeString = Utils.getOption('T', options);
    // Without -T the current type is kept.
    if (typeString.length() > 0)
      type = Integer.parseInt(typeString);
  }

  /**
   * Gets the current option settings for the OptionHandler.
   * 
   * @return the list of current option settings as an array of strings
   */
  public String[] getOptions() {
    String[] s = new String[2];
    int current = 0;
    s[current++] = "-T";
    s[current++] = "" + type;
    return s;
  }

  /**
   * Returns an enumeration describing the available options.
   * <p>
   * 
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    FastVector fv = new FastVector(1);
    fv.addElement(new Option("\tType of paths to extract.", "T", 1, "-T <num>"));
    return fv.elements();
  }
}
