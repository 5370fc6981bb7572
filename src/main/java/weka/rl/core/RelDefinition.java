package weka.rl.core;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.rl.core.distance.RelDistance;

/**
 * Wrapper class for an relational definition in MTL specified in ARFF-like file
 * 
 */


class RelDefinition implements Serializable {

	/** Name of this relation. */
	protected String relName = null;

	/** Name of file in which relation is. */
	protected String file = null;

	/** Name of the key attribute of the relation. */
	protected String key = null;

        /** Foreign keys of the relation. */
        protected FastVector foreignKeys = new FastVector();
        
	/** Name of class attribute. */
	protected String className = null;

	/** Flag for non-standard relations. */
	protected boolean main = false;

	/** Full class name of the distance measure. */
	protected String distanceClassName = null;
        
        /** Num of levels to be consider for the root relation */
        protected String depth = null;              
	
	/** Array of weights of attribute */
	protected double[] weights = null;

	/** Index of the current element in the array of foreign keys. */
	protected int currentIndex = -1;

	/** Index of the current element in the array of list attributes. */
	protected int currentIndexLists = -1;

	/** It contains definition of special attributes attributes defined as lists */
	protected FastVector lists = new FastVector();

	/** Creates a definition for the relation with the given name */

	public RelDefinition(String relName){

		// Only the name is set; every other setting stays unset until its setter runs, and the
		// matching is...Defined check reports false until then.
		this.relName = relName;	
	}



	/**
	 * Returns the name of the relation
	 * 
	 * @return name
	 */
	protected String getRelationName() {
		return relName;
	}

	/**
	 * Set the name of the file with the relation
	 * 
	 * @param file
	 */
	protected void setFile(String file) {
		this.file = file;
	}	

	/**
	 * Returns the name of the file in which relation is
	 * 
	 * @return name
	 */
	protected String getFileName() {
		return file;
	}	
	/** @return true if file with relation is defined */

	protected boolean isFileDefined(){

		if (file != null)
			return true;

		return false;
	}

	/** Sets the name of the key attribute */

	protected void setKey(String key){

		this.key = key;
	}	

	/**
	 * Returns the name of attribute which is key for this relation
	 * 
	 * @return name
	 */
	protected String getKeyName() {
		return key;
	}	

	/** @return true if primary key is defined */

	protected boolean isKeyDefined(){

		if (key != null)
			return true;

		return false;
	}	

	/** Sets the name of the class attribute */

	protected void setClassName(String className){

		this.className = className;
	}

	/** 
	 * Get class name
	 * @return class name*/

	protected String getClassName(){

		return className;
	}	

	/** Sets whether this is the main relation */

	protected void setMain(boolean main){

		this.main = main;
	}

	/** @return true if main relation*/

	protected boolean isMain(){

		return main;
	}

	/** @return true if class attribute is defined*/

	protected boolean isClassDefined(){

		if (className != null)
			return true;

		return false;
	}

	/** 
	 * Sets distance class name
	 * @param distanceClassName
	 */

	protected void setDistanceName(String distanceClassName){

		this.distanceClassName = distanceClassName;
	}

	/** @return name of the distance measure */

	protected String getDistanceName(){

		return distanceClassName;
	}

	/** @return true if distance measure is defined*/

	protected boolean isDistanceNameDefined(){

		if (distanceClassName != null)
			return true;

		return false;
	}
        
         /**
         * Set depth parameter for root relation
         * 
         * @param depth
         */
        public void setDepth(String depth) {
            this.depth = depth;
        }

        /**
         * Returns depth parameter for root relation
         * 
         * @return depth
         */
        public int getDepth() {
            // Call only after isDepthDefined(); a null or non-numeric depth makes parseInt throw
            // NumberFormatException.
            return Integer.parseInt(depth);
        }

        /**
         * Check if depth parameter is defined
         * 
         * @return true if defined
         */
        public boolean isDepthDefined() {
            if (depth != null) {
                return true;
            }

            return false;
        }    

	
         /** @return true if weights for attributes are defined*/

        protected boolean isWeights(){
	
		if (weights != null)
			return true;
	
		return false;
	}	
	

	protected void setWeights(double[] weights) {

		this.weights = weights;
	}
	
	protected double[] getWeights() {

		return weights;
	}	

	/** @return true if any attribute is defined as a list */

	protected boolean isListAttr(){

		if (lists.size() > 0)
			return true;

		return false;
	}		

	/** @return true if attribute attrName is an attribute defined as a list */

	protected boolean isListAttr(String attrName){

		for (Enumeration e = lists.elements() ; e.hasMoreElements() ;) {
			Object[] obj = (Object [])e.nextElement();

			// The first entry with this name wins; a duplicate added later is never seen here or
			// by getListType.
			if (( (String) obj[1]).equals(attrName))
				return true;

		}

		return false;
	}

	/** Add attribute attribute to list of list attributes */

	protected void addListAttr(String attrName, int type){

		// Entry layout: [0] the type as Integer, [1] the attribute name, and for type 4 also [2]
		// the target relation and [3] its attribute. [2] and [3] stay null for other types.
		Object[] obj = new Object[4];
		obj[0] = new Integer(type);

		// list of foreign keys, given as attribute:relation:attribute
		if (type == Relation.LIST_OF_FOREIGN_KEYS) {
			// Needs at least three colon-separated parts, otherwise indexing throws
			// ArrayIndexOutOfBoundsException; extra parts are ignored. For "a:R:b" the entry is
			// {4, "a", "R", "b"}.
			String[] vals = attrName.split(":");
			obj[1] = vals[0];
			obj[2] = vals[1];
			obj[3] = vals[2];
		} 
		else
			obj[1] = attrName;

		lists.addElement(obj);			
	}


	/** @return list type of attribute attrName, or -1 if it is not defined as a list */

	protected int getListType(String attrName){

		for (Enumeration e = lists.elements() ; e.hasMoreElements() ;) {

			Object[] obj = (Object [])e.nextElement();

			if (( (String) obj[1]).equals(attrName))				
				return ((Integer) obj[0]).intValue();
		}

		return -1;
	}


	/**
	 * Function adds new valid foreign key to appropriate array set
	 * 
	 * @param attributeFrom 
	 * @param relation
	 * @param attributeTo 
	 */
	protected void addForeignKey(String attributeFrom, String relation, String attributeTo){


		// The order from, relation, to matters: getCurrentAttributeFrom, getCurrentRelationTo and
		// getCurrentAttributeTo read positions 0, 1 and 2.
		FastVector map = new FastVector();
		map.addElement(attributeFrom);
		map.addElement(relation);
		map.addElement(attributeTo);
		foreignKeys.addElement(map);
	}

	/**
	 * Returns total number of foreign keys in current relation
	 * 
	 * @return number of foreign keys
	 */
	protected int numForeignKeys(){

		return foreignKeys.size();
	}


	/**
	 * 
	 * Function checks whether are there more foreign keys in current relation
	 * 
	 * @return true if next element exists
	 */
	protected boolean hasMoreForeignKeys(){

		// Advances the cursor on every call, so call it exactly once per step. currentIndex starts
		// at -1, so the first call moves to entry 0. The getCurrent methods are valid only after
		// this returned true.
		currentIndex = currentIndex + 1;
		if (currentIndex<foreignKeys.size()) 
			return true;
		else
			return false;
	}
	
	/**
	 * Function returns one of foreign key from relation returned in method getCurrentRelationTo() (1st element) 
	 * 
	 * @return name of foreign key in current relation
	 */
	protected String getCurrentAttributeFrom(){

		FastVector hp = (FastVector) foreignKeys.elementAt(currentIndex);
		return (String) hp.elementAt(0);
	}	

	/**
	 * This function returns name of relation to which foreign keys points to (2nd element)
	 * 
	 * @return name of relation
	 */
	protected String getCurrentRelationTo(){

		FastVector hp = (FastVector) foreignKeys.elementAt(currentIndex);
		return (String) hp.elementAt(1);
	}

	/**
	 * This function returns name of key attribute ( primary key ) for relation returned in method getCurrentRelationTo 
	 * 
	 * @return name of key attribute
	 */
	protected String getCurrentAttributeTo(){

		FastVector hp = (FastVector) foreignKeys.elementAt(currentIndex);
		return (String) hp.elementAt(2);
	}
	/**
	 * reset the current index to beginning of the array
	 */
	protected void resetIndex(){

		currentIndex = -1;
	}

	/** 
	 * Set the class relation 
	 * @param rel
	 * @throws MTARFFException
	 */
	protected void setClass(Relation rel) 
	throws MTARFFException {

		// Without a class name the relation is left unchanged.
		if (isClassDefined()) {

			if (rel.attribute(getClassName()) == null) {

				throw new MTARFFException("There is no attribute with specified name (attribute: \"" + getClassName()  + "\", " + "relation: \"" + getRelationName() + "\")");
			}
			rel.setClass(rel.attribute(getClassName()));
		}
	}

	/** 
	 * Set this relation as main relation 
	 * @param rel
	 */	
	protected void setMain(Relation rel){

		rel.setMain(isMain());		
	}

         /** Set depth parameter for the root relation
         * @throws MTARFFException
         */
        protected void setDepth(Relation rel)
                throws MTARFFException {

            if (isDepthDefined()) {

                // Depth is accepted when the relation has a class attribute or is marked main; it
                // is rejected only when it has neither.
                if (!isClassDefined() && !isMain()) 
                    throw new MTARFFException("The depth parameter can be only defined for the root relation");
                else
     	            rel.getRelSchema().setMaxDepth(getDepth());    		
	   }
        }        	


	/**
	 * This function is used when a relation has foreign key in its body.
	 * An index to relation is set so it can be accessed by matching values
	 *
	 * @throws MTARFFException
	 */
	protected void setPrimaryKey(Relation rel)
	throws MTARFFException {

		if (isKeyDefined()) {

			// The key is resolved by name to its position, which is what the relation stores.
			Attribute attr = rel.attribute(getKeyName());

			if (attr == null) {

				throw new MTARFFException("There is no attribute with specified name (attribute: \"" + getKeyName() + "\", " + "relation: \"" + getRelationName() + "\")");
			}
			else
				rel.setKeyIndex(attr.index());
		}		
	}


	/**
	 * This function is used when a relation has foreign keys in its body;
	 * it adds a parent pointer to the relation for each foreign key
	 * 
	 */
	protected void setParentRelations(Relation rel)
	throws MTARFFException {

		// The cursor is not rewound here, so the foreign keys are walked once per definition. A
		// later call finds the cursor past the end and adds no parents.
		while (hasMoreForeignKeys()){			

			// Only the local attribute is checked against rel; the target relation and attribute
			// names go into the Pointer as given.
			if (rel.attribute(getCurrentAttributeFrom()) == null) {

				throw new MTARFFException("There is no attribute with specified name (attribute: \"" + getCurrentAttributeFrom() + "\", " + "relation: \"" + getRelationName() + "\")");
			}

			Pointer pt = new Pointer(getRelationName(),  getCurrentRelationTo(), getCurrentAttributeFrom(), getCurrentAttributeTo());

			rel.addParent(pt);				
		}
	}	

	/**
	 * This function is used when some of the attributes in definition of the relation
	 * are lists
	 * 
	 */
	protected void setLists(Relation rel)
	throws MTARFFException {

		for (Enumeration e = lists.elements() ; e.hasMoreElements() ;) {

			Object[] obj = (Object [])e.nextElement();

			int attrType = ((Integer) obj[0]).intValue();
			String attrName = (String)obj[1];			

			// list of foreign keys
			if (attrType == Relation.LIST_OF_FOREIGN_KEYS) {

				// Type 4 entries become a pointer from this relation's attribute to obj[3] in
				// relation obj[2], and are also registered as list attributes. All other types are
				// only registered.
				Pointer pt = new Pointer(rel.relationName(), (String) obj[2], attrName, (String) obj[3]);
				rel.addListOfForeignKeys(pt);					
				rel.addListAttr(attrName, attrType);
			}
			else 
				rel.addListAttr(attrName, attrType);
		}
	}		

	/** Given name initialize distance class */
	
	protected RelDistance getDistance() throws Exception{
		
		if (isDistanceNameDefined()) {
		
			// The string holds a class name optionally followed by its options, e.g. "my.Dist -K
			// 3"; with no options the array is null.
			HashMap hm = RelUtils.nameOptions(getDistanceName());	
			
			RelDistance relDist = (RelDistance) RelUtils.forName(RelDistance.class, (String)hm.get("name"), (String[])hm.get("options"));
	
			return relDist;
		}		
	
		// No distance configured gives null, so callers must handle a missing measure.
		return null;
	}	
	
	/**
	 * This function is used to set the weighs of features
	 * 
	 */
	protected void setWeights(Relation rel)
	throws MTARFFException {

		if (isWeights()){
			
			// The same array is passed on; no copy is made here.
			rel.setWeights(getWeights());			
		}
	}		

	/**
	 * Returns string representation of object
	 * 
	 */
	@Override
	public String toString(){

		// Unset fields print as "null"; depth and list attributes are not included.
		StringBuffer sb = new StringBuffer();

		sb.append("Name of relation: ");
		sb.append(relName);
		sb.append("\n");
		sb.append("Filename: ");
		sb.append(file);
		sb.append("\n");
		sb.append("Primary key: ");
		sb.append(key);
		sb.append("\n");
		sb.append("Class attribute: ");
		sb.append(className);
		sb.append("\n");
		sb.append("Current index: ");
		sb.append(currentIndex);
		sb.append("\n");
		sb.append("Foreign keys: ");

		for (Enumeration e = foreignKeys.elements() ; e.hasMoreElements() ;) {

			FastVector fv = (FastVector) e.nextElement();			

			sb.append("- ");
			sb.append((String)fv.elementAt(0));
			sb.append(":");
			sb.append((String)fv.elementAt(1));
			sb.append(":");
			sb.append((String)fv.elementAt(2));
			sb.append("\n");
		}

		if (isWeights()) {
		
			sb.append("Attributes weights: { ");
		
			// Values are joined by ", " with no trailing separator, so {0.5, 1.0} prints as "{
			// 0.5, 1.0}".
			for (int i = 0; i < weights.length; i++) {
		
				sb.append(weights[i]);
		
				if (i != weights.length - 1) 
					sb.append(", ");
			}
			sb.append("}");
			sb.append("\n");
		}		
		sb.append("The full class name of the distance method: ");
		sb.append(distanceClassName);
		sb.append("\n");		

		return sb.toString();
	}
}
