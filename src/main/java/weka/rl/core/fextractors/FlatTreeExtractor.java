package weka.rl.core.fextractors;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * Builds one row per root instance, merging along each link the values of every matching instance
 * reached from it.
 */
public class FlatTreeExtractor extends FeaturesExtractor {
  public FlatTreeExtractor() {
  }

  public FlatTreeExtractor(RelSchema relSchema) throws RelException {
    super(relSchema);
  }

  protected boolean attrsGen = false;

  public Relation extract() throws RelException {
    if (relSchema.isLists()) {
      throw new RelException("Lists in the rel schema present!");
    }

    Relation rootRel = relSchema.getRootRel();
    for (int i = 0; i < rootRel.numInstances(); i++) {
      // Attributes are generated only while walking the first root instance, so later rows are
      // taken to have the same shape.
      attrsGen = (i > 0);
      Instance newInst = extract(new Instance(0), rootRel.instance(i));
      insts.addElement(newInst);
    }

    insts.trimToSize();

    Relation data = new Relation(
        rootRel.relationName() + "_depth" + relSchema.getMaxDepth(), attributes,
        insts.size());

    // set dataset
    for (int i = 0; i < insts.size(); i++) {
      Instance inst = (Instance) insts.elementAt(i);
      inst.setDataset(data);
      data.add(inst);
    }
    return data;
  }

  public Instance extract(Instance current, Instance inst) throws RelException {
    int maxDepth = relSchema.getMaxDepth();
    int currentDepth = relSchema.getCurrentDepth();

    Relation rel = ((Relation) inst.dataset());
    Pointer track = null;
    if (!relSchema.emptyTrack())
      track = relSchema.peekTrack();

    Instance newInst = appendInstance(current, inst);
    if (!attrsGen) {
      appendAttrs(inst);
    }

    if ((maxDepth >= 1 && (currentDepth + 1) <= maxDepth) || maxDepth < 0) {
      relSchema.setCurrentDepth(currentDepth + 1);

      // relations whose rows some link of inst reaches
      FastVector reached = new FastVector();
      for (int i = 0; i < rel.links().size(); i++) {
        Pointer pt = ((Pointer) rel.links().elementAt(i));
        Relation toRel = pt.getToRel();
        Attribute attrFrom = rel.attribute(pt.getFromAttrIndex());
        Attribute attrTo = toRel.attribute(pt.getToAttrIndex());

        double val = RelDistance.convertValue(attrFrom, attrTo, inst
            .value(attrFrom));
        // a missing value reaches no row
        int[] indx = inst.isMissing(attrFrom) ? new int[0] : toRel.getIndices(attrTo, val);

        // don't go back along the link we came from
        if (relSchema.emptyTrack() || !track.equalPointerInverse(pt)) {
          relSchema.pushTrack(pt);
          Instance tmpInst = new Instance(0);
          for (int j = 0; j < indx.length; j++) {
            // Each child's result already begins with newInst's values. The merged results
            // therefore replace newInst, and later links build on them.
            tmpInst = tmpInst.mergeInstance(extract(newInst, toRel.instance(indx[j])));
          }
          boolean lastLinkToRel = true;
          for (int k = i + 1; k < rel.links().size(); k++)
            lastLinkToRel &= ((Pointer) rel.links().elementAt(k)).getToRel() != toRel;
          if (indx.length > 0) {
            newInst = tmpInst;
            reached.addElement(toRel);
          } else if (lastLinkToRel && !reached.contains(toRel) && maxDepth > 0) {
            // No link reaches a row of toRel: a row of it with every value missing stands in, so
            // the row keeps the header's shape. A link with no rows while another link reaches
            // toRel (an atom is atom1 or atom2 of its bond) leaves newInst as it is, and so does
            // one without a maximum depth, where a walk from missing rows around a cycle of links
            // would not end.
            Instance missing = new Instance(toRel.numAttributes());
            missing.setDataset(toRel);
            newInst = extract(newInst, missing);
          }
          relSchema.popTrack();
        }
      }

      relSchema.setCurrentDepth(currentDepth);
      return newInst;    
  } else {
    return newInst;
  }
}
}
