package weka.rl.core.distance;

import weka.core.Attribute;
import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/** 
 * It differs SMD only in the computation of the distances
 * between the elements of the sets (INSTANCES) in the method distance.
 * The Difference it is normalized (only valid in case of Numeric 
 * Attributes, otherwise it would fail).
 */
public class SMDNorm extends SMD {

    public SMDNorm() throws RelException {
        super();
    }

    /**
     * Per-attribute difference between two instances of rel, used when element distances are
     * computed.
     */
    public double difference(Relation rel, int index,
            Instance inst1, Instance inst2) throws RelException {
        double val1 = inst1.value(index);
        double val2 = inst2.value(index);

        // One missing value counts as the maximum difference of 1, and two missing values count as
        // equal.
        if (Instance.isMissingValue(val1) || Instance.isMissingValue(val2)) {
            if (Instance.isMissingValue(val1) && Instance.isMissingValue(val2)) {
                return 0;
            } else {
                return 1;
            }
        }
        // A precomputed matrix registered under the attribute name takes precedence. It is indexed
        // by key values: numeric keys by their string form, other keys by their integer value.
        if (this.attrsMatrixPK.containsKey(rel.attribute(index).name()))
        {
            int keyIndex = rel.getKeyIndex();
            EMatrix em = (EMatrix) this.attrsMatrixPK.get(rel.attribute(index).name());
            switch (rel.attribute(keyIndex).type()) {
                case Attribute.NUMERIC:
                    return em.getElement(
                            ""+inst1.value(keyIndex),
                            ""+inst2.value(keyIndex));
                default:
                    return em.getElement(
                            (int)inst1.value(keyIndex),
                            (int)inst2.value(keyIndex));
            }
        }else
        if (this.attrsMatrixPKSet.containsKey(rel.attribute(index).name()))
        {
            int keyIndex = rel.getKeyIndex();
            EMatrix em = (EMatrix) this.attrsMatrixPKSet.get(rel.attribute(index).name());
            try {
                return this.attrMatrixDifference(em,
                        rel.attribute(index).value((int) val1 ),
                        rel.attribute(index).value((int) val2 ));
            } catch (Exception e) {
                throw new RelException(e.getMessage());
            }
        }else {
            switch (rel.attribute(index).type()) {
                case Attribute.NUMERIC: {
                    // Difference relative to the sum, e.g. 3 and 1 give 2 / 4 = 0.5. Equal values,
                    // two zeros among them, give 0, not 0/0.
                    if (val1 == val2)
                        return 0;
                    return Math.abs((val1-val2)/(val1+val2));
                }
                case Attribute.NOMINAL: {
                    if ((int) val1 == (int) val2) {
                        return 0;
                    }
                    return 1;
                }
                // String and date attributes fall through to the final return, so they contribute
                // 0.
                case Attribute.STRING: {
                }
                case Attribute.DATE:
                    // Not implemented
            }
        }
        return 0;
    }

}
