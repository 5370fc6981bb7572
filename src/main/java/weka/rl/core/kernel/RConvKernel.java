package weka.rl.core.kernel;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.Norm;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;
import weka.rl.core.kernel.elem.ElemKernel;
import weka.rl.core.kernel.elem.ElemNormPolyKernel;
import weka.rl.core.kernel.elem.ElemPolyKernel;
import weka.rl.core.kernel.elem.ElemRBFKernel;
import weka.rl.core.kernel.list.ListKernel;
import weka.rl.core.kernel.set.SetKernel;

/**
 * Implementation of a Relational Convolution Kernel.
 * <p/>
 *
 * <!-- options-start -->
 * Valid options are: <p/>
 *
 * <pre> -E &lt;double&gt;
 *  The exponent for the polynomial kernel. (default 1)</pre>
 *
 * <pre> -G &lt;double&gt;
 *  Gamma for the RBF kernel. (default 0.01)</pre>
 *
 * <pre> -F
 *  Feature-space normalization (only for
 *  non-linear polynomial kernels).</pre>
 *
 * <pre> -O
 *  Use lower-order terms (only for non-linear
 *  polynomial kernels).</pre>
 *
 * <pre> -R
 *  Use RBF kernel. (default poly)</pre>
 *
 * <pre> -A &lt;int&gt;
 *  The size of the kernel cache. (default 250007, use 0 for full cache)</pre>
 *
 * <pre> -Q "&lt;set_kernel_class options&gt;"
 *  The full class name of the set kernel
 *  followed by set kernel options (if any)</pre>
 *
 * <pre> -B "&lt;list_kernel_class options&gt;"
 *  The full class name of the list kernel
 *  followed by list kernel options (if any)</pre>
 *
 * <pre> -K &lt;0|1&gt;
 *  Type of the complex kernel (0-direct product, 1-direct sum kernel)</pre>
 *
 * <pre> -N
 *  Turn off normalization of the vector of kernels</pre>
 *
 <!-- options-end -->
 */
public class RConvKernel extends RelKernel{

    /** Default for using RBF kernel. */
    public static final boolean USE_RBF_DEFAULT = false;

    /** elementary kernel. */
    protected ElemKernel elemKernel = null;

    /** Kernel for set. */
    protected SetKernel setKernel = null;

    /** Kernel for list. */
    protected ListKernel listKernel = null;

    /** The size of the exponent for the polynomial kernel. */
    protected double exponent = 1.0;

    /** Use lower-order terms? */
    protected boolean lowerOrder = false;

    /** The Gamma for the RBF kernel. */
    protected double gamma = 0.01;

    /** Use feature-space normalization? */
    protected boolean featureSpaceNormalization = false;

    /** Use RBF machine? */
    protected boolean useRBF = USE_RBF_DEFAULT;

    /** A type of complex kernel (direct product or direct sum). **/
    protected int typeComplexKernel = RelKernel.DIRECT_PRODUCT;

    /** Use of normalization of the vector in direct sum kernel */
    protected boolean normVector = true;

    /** The vector of weights of attributes, includes:
     * - weight 0 - the yielded value in elemKernel.value()<br>
     * - weights 1,2,... the value t_l((a_1,...,a_m),(b_1,....b_m)) or
     * t_l((a_1,...,a_m)_1,...,(a_1,....a_m)_r,(b_1,...,b_m)_1,...,(b_1,...,b_m)_r
     */
    protected HashMap attrsWeights = new HashMap();

    /**
     * Sets the relational schema for this kernel. Sets additional parameters
     * in kernels.
     *
     * @param relSchema 			Relational schema.
     * @throws RelException 	Thrown if the relational schema is not valid.
     */
    @Override
    public void setRelSchema(RelSchema relSchema) throws RelException{

    	// The parent schema is set first; the element and set kernels below are configured only
    	// after it, and both exist only once setOptions has run.
    	super.setRelSchema(relSchema);

    	// A fresh Norm is built for each schema and handed to the element kernel before that
    	// kernel gets the schema.
    	Norm norm=new Norm();
    	norm.setRelSchema(relSchema);
    	elemKernel.setNorm(norm);
        elemKernel.setRelSchema(relSchema);
        setKernel.setRelSchema(relSchema);

        // Initializing vectors of weights

        Enumeration rels = relSchema.relations();

        while(rels.hasMoreElements()){
        	Relation rel = (Relation) rels.nextElement();
        	int numAttrs=rel.numAttributes();
        	int numAttrsList=rel.numListAttr();
        	int numChildren=rel.numberOfChildren();
        	int numParents=rel.numberOfParents();
        	// Weight layout per relation: slot 0 for all ordinary attributes together, then one
        	// slot per list attribute, then one per child and parent link, in that order.
        	// relKernel reads them back in the same order.
        	double d[]=new double[1+numAttrsList+numChildren+numParents];
        	int iterator=1;
        	if(rel.isWeights()){
        		double weights[]=rel.getWeights();

        		// Slot 0 sums the weights of ordinary attributes only; keys, foreign keys, the
        		// class and list attributes add nothing. Example: weights {0.5, 2, 1} with
        		// attribute 1 a key gives d[0] = 1.5.
        		for(int i=0; i<numAttrs; i++){
        			if(rel.isKey(rel.attribute(i)) ||
        				rel.isForeignKey(rel.attribute(i)) ||
        				rel.classIndex()==rel.attribute(i).index() ||
        				rel.isListAttr(i))
        				;
                    else
        					d[0]+=weights[i];
        		}
//      first - list kernels
	        for(int i=0; i<numAttrs; i++){
	            if(rel.isListAttr(i,Relation.LIST_OF_FOREIGN_KEYS)){
	                d[iterator++] = weights[i];
	            }
	        }
//		second - child list kernels, and parent list
		    for(int i=0; i<numChildren+numParents; i++){
		    	// Child and parent weights follow the attribute weights in getWeights(), so they
		    	// start at index numAttrs.
		    	d[iterator++]=weights[numAttrs+i];
		    }
        	}
        	else
        		for(int i=0; i<d.length; i++)
        			d[i]=1;

        	// Stored under the relation name; relKernel looks the array up by rel2's name.
        	attrsWeights.put(rel.relationName(),d);
        }
    }

    /**
     * Checks if it is a linear kernel - simple scalar product.
     *
     * @return  True (linear kernel) or false (non-linear kernel).
     */
     @Override
     public boolean isLinear() {

        // Linear only for a single-relation schema with a polynomial exponent of 1 and no RBF.
        if ((relSchema.size()==1)&&(!useRBF) && (exponent == 1.0)) {
            return true;
        }
        return false;
    }

    /**
     * Computes the kernel value for the instances. Uses intermediate results
     * from the elem. kernel if an intermediate table is provided.
     *
     * @param id1 		The reference to the cell within the intermediate results
     *      					table. Use -1 if there is no intermediate results table.
     * @param id2 		The index of the second instance.
     * @param inst1 	Instance of the first (parent) relation.
     * @param rel2    Second relation.
     * @return  			Kernel output.
     * @throws RelException 	Thrown if something goes wrong within the kernel.
     */
     @Override
     public double relKernel(int id1, int id2, Instance inst1,
    		Relation rel2) throws RelException {

    	Instance inst2 = rel2.instance(id2);
    	Relation rel1=(Relation) inst1.dataset();

        // For the root relation, take the value from the Gram matrix if one is available

        if ((gramM!=null)&&
        	(relSchema.getRootRel().relationName().equals(rel2.relationName()))){

        	// The Gram matrix is used only for a non-numeric key; a RelException from the lookup
        	// is ignored and the value is computed as usual.
        	int keyIndex=rel2.getKeyIndex();
        	try{
        		if(!rel2.attribute(keyIndex).isNumeric())
        			return gramM.getElement(inst1.stringValue(keyIndex),
        					inst2.stringValue(keyIndex));
        	}
        	catch(RelException re) {};
        }

//      The value of relKernelVal will be multiplied by the value of the kernel
//      for instances

        double relKernelVal = 1.0;

 //     Control of the maximum depth of recursion in relational schemas

        int maxDepth = relSchema.getMaxDepth();
        int currentDepth = relSchema.getCurrentDepth();
        // A negative maxDepth means no limit and 0 means no recursion. Otherwise one more level is
        // allowed while currentDepth + 1 <= maxDepth; e.g. maxDepth 2 recurses at depths 0 and 1
        // only.
        boolean doRecursion = (((maxDepth >= 1) &&
            (currentDepth + 1 <= maxDepth)) || maxDepth < 0);
        double val=0;
        int numSummands = 0;
        // id1 == -1 marks a call without an intermediate results table.
        boolean sameRel=(id1==-1)?false:true;
        double weights[] = (double[]) attrsWeights.get(rel2.relationName());
        // Index 0 holds the elementary weight, so list and link weights start at 1 and are
        // consumed in setRelSchema's order.
        int l = 1;
        double kernelListOfChars=0.0;

        // Start from the identity of the combination: 1 for a product, 0 for a sum.
        if(typeComplexKernel==DIRECT_PRODUCT)
           relKernelVal = 1.0;
        else
           relKernelVal = 0.0;

        // The top of the track is the pointer used to reach this relation. It is read before this
        // call pushes its own pointers. It stays null when the track is empty, and the link test
        // below checks emptyTrack() first.
        Pointer track = null; // For transitive links

        if(!relSchema.emptyTrack())
            track = relSchema.peekTrack();

        // Cached per relation and depth, so the same pair can hold different values at different
        // depths.
        if(relKernelCache.isCache(rel2,currentDepth,id1,id2))
        	return relKernelCache.getCache(rel2,currentDepth);


    // checking lists of characters

        if (rel2.isListsOfChars()) {
            // Each character-list attribute overwrites kernelListOfChars, so only the last one's
            // value is kept.
            for(int i=0; i<inst2.numAttributes(); i++)
            	if(rel2.isListAttr(i,Relation.LIST_OF_CHARS))
                    kernelListOfChars=listKernel.computeFromSequencesOfChars(inst1.stringValue(i),
                                                        inst2.stringValue(i));
        }

        // The depth is raised before descending so nested calls see the deeper level, and it is
        // put back after the lists and links.
        if (doRecursion) {

 //Incrementing the depth of the recursion

            relSchema.setCurrentDepth(currentDepth + 1);

	    //Checking lists

	    for(int i=0; i<rel2.lists().size(); i++){
	        // Lists, and links below, of rel1 and rel2 are paired by position, so both relations
	        // need the same list and link layout.
	        Pointer pt1 = (Pointer) rel1.lists().elementAt(i);

	        Relation toRel1 = pt1.getToRel();
	        Relation fromRel1 = pt1.getFromRel();

	        Attribute attrFrom1 = fromRel1.attribute(pt1.getFromAttrIndex());
	        Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());

	        Pointer pt2 = (Pointer) rel2.lists().elementAt(i);

	        Relation toRel2 = pt2.getToRel();
	        Relation fromRel2 = pt2.getFromRel();

	        Attribute attrFrom2 = fromRel2.attribute(pt2.getFromAttrIndex());
	        Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());

	        // A list value is a comma-separated string; "a,b,c" yields three elements.
	        String s1[] = inst1.stringValue(attrFrom1).split(",");
	        String s2[] = inst2.stringValue(attrFrom2).split(",");

        	// Below, the list kernel is used

            EMatrix m = new EMatrix(s1.length, s2.length);
            double listK = 0.0;

	        for(int i1=0; i1<s1.length; i1++)
            for(int i2=0; i2<s2.length; i2++){

            	// Each element is turned into its value index in the target attribute; Weka
            	// returns -1 for a value it does not hold.
            	double d1 = attrTo1.indexOfValue(s1[i1]);
            	double d2 = attrTo2.indexOfValue(s2[i2]);

            	// adding pt to the list of links in the relkernelschema

				relSchema.pushTrack(pt2);

            	// pt2 is on the track only during this call, so nested calls can tell which
            	// pointer led to them.
            	m.setElement(i1, i2, setKernel.computeSetKernel(d1, d2, attrTo1, attrTo2,
            											toRel1, toRel2, true, sameRel));

			    // removing this link from the list of links

			    relSchema.popTrack();
            }

			// Norm 1 also needs each list's similarity to itself, in m1 and m2.
			switch(listKernel.getNorm()){
				case 1:
			    EMatrix m1 = new EMatrix(s1.length, s1.length);
		        EMatrix m2 = new EMatrix(s2.length, s2.length);
            // Only the upper triangle is computed and mirrored; 3 elements need 6 set-kernel calls
            // instead of 9.
            for(int i1=0; i1<s1.length; i1++)
            for(int i2=i1; i2<s1.length; i2++){
            	double d1 = attrTo1.indexOfValue(s1[i1]);
            	double d2 = attrTo1.indexOfValue(s1[i2]);

			    // adding pt to the list of links in the relkernelschema

				relSchema.pushTrack(pt2);

            	double k = setKernel.computeSetKernel(d1, d2, attrTo1, attrTo1,
            											toRel1, toRel1, true, sameRel);
            	m1.setElement(i1,i2,k);
            	m1.setElement(i2,i1,k);

			    // removing this link from the list of links

			    relSchema.popTrack();
            }
            for(int i1=0; i1<s2.length; i1++)
            for(int i2=i1; i2<s2.length; i2++){
            	double d1 = attrTo2.indexOfValue(s2[i1]);
            	double d2 = attrTo2.indexOfValue(s2[i2]);

			    // adding pt to the list of links in the relkernelschema

				relSchema.pushTrack(pt2);

            	double k = setKernel.computeSetKernel(d1, d2, attrTo2, attrTo2,
            											toRel2, toRel2, true, sameRel);
				m2.setElement(i1,i2,k);
            	m2.setElement(i2,i1,k);

			    // removing this link from the list of links

			    relSchema.popTrack();
	    }
            // Each list consumes one weight slot.
            listK = weights[l++]*listKernel.computeNormalized(m, m1, m2);
	    break;
	    default:
    // m is used in list kernel
            listK = weights[l++]*listKernel.compute(m);
	    }

	    // incrementing relKernelVal and the number of nonempty summands

	        numSummands++;

	        // Every list counts toward numSummands, the number of summands used for averaging.
	        switch(typeComplexKernel) {
		case RelKernel.DIRECT_PRODUCT:
	            relKernelVal = relKernelVal * listK;
	            break;
		case RelKernel.DIRECT_SUM:
	            relKernelVal = relKernelVal + listK;
	        }
	    }

	    //Checking links

	    FastVector links = rel2.links();

	    // Links use the weight slots after the lists.
	    for(int i=0; i<links.size(); i++){

			Pointer pt1 = (Pointer) rel1.links().elementAt(i);

	        Relation toRel1 = pt1.getToRel();
	        Relation fromRel1 = pt1.getFromRel();

			Attribute attrFrom1 = fromRel1.attribute(pt1.getFromAttrIndex());
			Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());

			Pointer pt2 = (Pointer) rel2.links().elementAt(i);

	        Relation toRel2 = pt2.getToRel();
	        Relation fromRel2 = pt2.getFromRel();

			Attribute attrFrom2 = fromRel2.attribute(pt2.getFromAttrIndex());
			Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());

			// Checking if pt2 doesn't lead us back along the pointer just followed

	        if(relSchema.emptyTrack() || !track.equalPointerInverse(pt2))
            {
				// Key values are converted to the target attribute's representation before the set
				// kernel compares the related rows.
				double d1=RelDistance.convertValue(attrFrom1, attrTo1, inst1.value(attrFrom1));
				double d2=RelDistance.convertValue(attrFrom2, attrTo2, inst2.value(attrFrom2));

				// adding pt to the list of links in the relkernelschema

				relSchema.pushTrack(pt2);

				// A zero weight skips the set-kernel call; setK then takes the identity value, so
				// the link leaves relKernelVal unchanged but still counts in numSummands.
				double setK=0;

				//The case when the weight is nonzero

				if (weights[l + i]!=0)
				    setK = weights[l + i]*
                            setKernel.computeSetKernel(d1, d2, attrTo1, attrTo2,
	                                    			 toRel1, toRel2, true, sameRel);
				else
			     if(typeComplexKernel==DIRECT_PRODUCT)
					setK = 1.0;
				 else
					setK = 0.0;

				// counting nonempty summands

				numSummands++;

				// removing this link from the list of links

				relSchema.popTrack();

				// combining with relKernelVal

				switch(typeComplexKernel) {
				    case RelKernel.DIRECT_PRODUCT:
					relKernelVal *= setK;
					break;
				    case RelKernel.DIRECT_SUM:
					relKernelVal += setK;
				}
	        }
        }

	    // restoring the current depth

	    relSchema.setCurrentDepth(currentDepth);
    }

    switch(typeComplexKernel){

	case RelKernel.DIRECT_PRODUCT:

	    // adding elements of product and multiplying by last element

		try {
			// Example: weights[0] = 1, element kernel 0.5, no character lists and two links of 0.8
			// and 0.5 give 0.5 * 0.4 = 0.2.
			val = weights[0]*(elemKernel.eval(id1, id2, inst1, rel2) + kernelListOfChars)
		    *relKernelVal;
		}
	    catch (KernelException e) {
	    	// If the element kernel cannot be evaluated, only the related parts count; with none,
	    	// the result is 1.
	    	if(doRecursion && numSummands!=0)
	    		val = relKernelVal;
	    	else
	    		val = 1.0;
	    }
		break;
	case RelKernel.DIRECT_SUM:

		// adding elements of sum and adding last element

		try {
			// With normVector the sum is averaged over the element part plus the summands.
			// Example: element 0.6 and two links of 0.3 give (0.6 + 0.6) / 3 = 0.4.
			val = weights[0]*(elemKernel.eval(id1, id2, inst1, rel2) + kernelListOfChars) + relKernelVal;
		    if(normVector)
				val /= 1+numSummands;
		}
		catch (KernelException e){
			// Without the element part the average is over the summands only.
			if(doRecursion && numSummands!=0 && normVector)
				val = relKernelVal/numSummands;
			else
				val = 1.0;
		}
	}
	// Stored at the depth this call started at, matching the lookup above.
	relKernelCache.setCache(rel2,currentDepth,val);
    return val;
   }


     /**
      * Explicit elementary kernel (for use of this kernel in second level functions).
      *
      * @param  inst1			First instance.
      * @param  inst2    	Second instance.
      * @return  				Kernel output.
      * @throws RelException 	Thrown if the kernel could not be computed.
      * @throws KernelException Thrown if the kernel could not be computed.
      */
	public double elemKernel(Instance inst1, Instance inst2)
	throws RelException, KernelException{

		return elemKernel.eval(inst1, inst2);
	}

    /**
     * Returns the number of elements evaluated so far since clean() was
     * called.
     *
     * @return                  Number of already evaluated elements.
     */
    public int numEvals() {
        return elemKernel.numEvals();
    }

    /**
     * Resets the kernel.
     *
     * @throws RelException 	Thrown if something goes wrong.
     */
    @Override
    public void clean() throws RelException {

        super.clean();
        elemKernel.clean();
    }

   /**
    * Parses a given list of options. Valid options are:<p/>
    *
    * <pre> -E &lt;double&gt;
    *  The exponent for the polynomial kernel. (default 1)</pre>
    *
    * <pre> -G &lt;double&gt;
    *  Gamma for the RBF kernel. (default 0.01)</pre>
    *
    * <pre> -F
    *  Feature-space normalization (only for
    *  non-linear polynomial kernels).</pre>
    *
    * <pre> -O
    *  Use lower-order terms (only for non-linear
    *  polynomial kernels).</pre>
    *
    * <pre> -R
    *  Use RBF kernel. (default poly)</pre>
    *
    * <pre> -A &lt;int&gt;
    *  The size of the kernel cache. (default 250007, use 0 for full cache)</pre>
    *
    * <pre> -Q "&lt;set_kernel_class options&gt;"
    *  The full class name of the set kernel
    *  followed by set kernel options (if any)</pre>
    *
    * <pre> -B "&lt;list_kernel_class options&gt;"
    *  The full class name of the list kernel
    *  followed by list kernel options (if any)</pre>
    *
    * <pre> -K &lt;0|1&gt;
    *  Type of the complex kernel (0-direct product, 1-direct sum kernel)</pre>
    *
    * <pre> -N
    *  Turn off normalization of the vector of kernels</pre>
    *
    * @param options           The list of options as an array of strings.
    * @throws Exception        Thrown if an option is not supported.
    */
   @Override
   public void setOptions(String[] options) throws Exception {

 // typeKernel

    String typeKernelName = Utils.getOption('K', options);

    // Only 0 (direct product) and 1 (direct sum) are accepted; a non-number fails in parseInt.
    if (typeKernelName.length()!=0){

    	typeComplexKernel=Integer.parseInt(typeKernelName);
    	if((typeComplexKernel!=RelKernel.DIRECT_PRODUCT) &&
    		(typeComplexKernel!=RelKernel.DIRECT_SUM))
    		throw new Exception("Wrong type of the complex kernel (-K <0|1>)");
    	}
    else
        typeComplexKernel = RelKernel.DIRECT_PRODUCT;

// normalization of the complex kernel

    normVector=!Utils.getFlag('N',options);

// Exponent

    String exponentsString = Utils.getOption('E', options);
    // Without -E or -G the current exponent or gamma is kept, and the -F and -O checks below use
    // that value.
    if (exponentsString.length() != 0)
	exponent = new Double(exponentsString).doubleValue();

	// Gamma

    String gammaString = Utils.getOption('G', options);
    if (gammaString.length() != 0)
		gamma = new Double(gammaString).doubleValue();

    useRBF = Utils.getFlag('R', options);
    featureSpaceNormalization = Utils.getFlag('F', options);

    // The flags are validated only after -E has been read, since the linear-case checks depend on
    // the exponent.
    if (useRBF && featureSpaceNormalization)
    	throw new Exception("RBF machine doesn't require feature-space "
			+ "normalization.");

    if ((exponent == 1.0) && featureSpaceNormalization)
    	throw new Exception("Can't use feature-space normalization with "
			+ "linear machine.");

    lowerOrder = Utils.getFlag('O', options);

    if (useRBF && lowerOrder) {
    	throw new Exception("Can't use lower-order terms with RBF machine.");
    }
    if ((exponent == 1.0) && lowerOrder) {
		throw new Exception("Can't use lower-order terms with linear machine.");
    }

    // The element kernel takes the cache size of -A, read here from a copy, since the parent
    // reads -A from the options below.
    String cacheString = Utils.getOption('A', options.clone());
    if (cacheString.length() != 0)
		cacheSize = Integer.parseInt(cacheString);

    // Initialize kernel
    if (!useRBF && !featureSpaceNormalization)
		elemKernel = new ElemPolyKernel(exponent, cacheSize, lowerOrder);
    else if (!useRBF && featureSpaceNormalization)
		elemKernel = new ElemNormPolyKernel(exponent, cacheSize, lowerOrder);
    else
		elemKernel = new ElemRBFKernel(cacheSize, gamma);

// Setting setKernel

    String setKernelName = Utils.getOption('Q', options);

    // Undoes the quoting that getOptions applies to the nested kernel specifications.
    setKernelName = RelUtils.removeQuotes(setKernelName);
    setKernelName = Utils.unbackQuoteChars(setKernelName);

    if (setKernelName.length() != 0){
    	HashMap hm = RelUtils.nameOptions(setKernelName);
    	setKernel = (SetKernel)RelUtils.forName(SetKernel.class,(String)hm.get("name"),(String [])hm.get("options"));
    	setKernel.setRConvKernel(this);
    }
    else {
	// CrossProdKernel is the set kernel when -Q is absent.
	setKernel = (SetKernel) RelUtils.forName(SetKernel.class,
						 "weka.rl.core.kernel.set.CrossProdKernel",
			   			 null);
	
	setKernel.setRConvKernel(this);
    }

// Setting listKernel

    String listKernelName = Utils.getOption('B', options);

    listKernelName = RelUtils.removeQuotes(listKernelName);
    listKernelName = Utils.unbackQuoteChars(listKernelName);

    if (listKernelName.length() != 0){
    	HashMap hm = RelUtils.nameOptions(listKernelName);
    	listKernel = (ListKernel)
    	RelUtils.forName(ListKernel.class,(String)hm.get("name"),(String [])hm.get("options"));
    }
    else
	listKernel = (ListKernel) RelUtils.forName(ListKernel.class,
						 "weka.rl.core.kernel.list.GaertnersListKernel",
			   			 null);


    // Weka's getOption and getFlag blank the entries they read, so the parent class sees only the
    // options left over.
    super.setOptions(options);


  }

  /**
   * Gets the current settings of the Kernel.
   *
   * @return                  An array of strings suitable for passing to setOptions.
   */
  @Override
  public String[] getOptions() {

      String options[] = super.getOptions();

      int current = options.length;

      // 14 extra slots cover the most this method can add: -E, -G, -Q, -B and -K with their values
      // (10) plus the flags -F, -O, -R and -N.
      String[] newOptions = new String[options.length + 14];

      System.arraycopy(options, 0, newOptions, 0, options.length);

      newOptions[current++] = "-E";
      newOptions[current++] = "" + exponent;
      newOptions[current++] = "-G";
      newOptions[current++] = "" + gamma;

      if (featureSpaceNormalization)
	newOptions[current++] = "-F";
      if (lowerOrder)
	newOptions[current++] = "-O";
      if (useRBF)
	newOptions[current++] = "-R";
      if(setKernel != null) {
      	newOptions[current++] = "-Q";
	newOptions[current++] = "\"" + Utils.backQuoteChars(setKernel.toSummaryString()) + "\"";
      }
      if(listKernel != null) {
      	newOptions[current++] = "-B";
	newOptions[current++] = "\"" + Utils.backQuoteChars(listKernel.toSummaryString()) + "\"";
      }
      newOptions[current++] = "-K";
      newOptions[current++] = "" + typeComplexKernel;

      if (!normVector)
      	newOptions[current++] = "-N";

      // Unused slots are filled with empty strings, which Weka's option handling skips.
      while (current < newOptions.length) {
    	  newOptions[current++] = "";
      }

      return newOptions;
  }

  /**
   * Returns an enumeration describing the available options.
   *
   * @return                  An enumeration of all the available options.
   */
  @Override
  public Enumeration listOptions()  {

      FastVector fv = new FastVector();
      Enumeration e = super.listOptions();

      while (e.hasMoreElements()){
    	  Option o = (Option) e.nextElement();
    	  fv.addElement(o);
      }

      fv.addElement(new Option(
				   "\tThe exponent for the polynomial kernel. (default 1)",
			"E", 1, "-E <double>"));
      fv.addElement(new Option(
				   "\tGamma for the RBF kernel. (default 0.01)", "G",
			1, "-G <double>"));
      fv.addElement(new Option(
				   "\tFeature-space normalization (only for\n"
				   + "\tnon-linear polynomial kernels).", "F", 0, "-F"));
      fv.addElement(new Option(
				   "\tUse lower-order terms (only for non-linear\n"
				   + "\tpolynomial kernels).", "O", 0, "-O"));
      fv.addElement(new Option(
				   "\tUse RBF kernel. (default poly)", "R", 0, "-R"));
      fv.addElement(new Option(
				   "\tThe size of the kernel cache. "
				   + "(default 250007, use 0 for full cache)", "A", 1,
			"-A <int>"));
      fv.addElement(new Option(
				   "\tThe full class name of the set kernel\n"
				   + "\tfollowed by set kernel options (if any)",
			"Q", 1, "-Q \"<set_kernel_class options>\""));
      fv.addElement(new Option(
				   "\tThe full class name of the list kernel\n"
				   + "\tfollowed by list kernel options (if any)",
			"B", 1, "-B \"<list_kernel_class options>\""));
      fv.addElement(new Option(
				   "\tType of the complex kernel (0-direct product, 1-direct sum kernel)",
			"K", 1, "-K <0|1>"));
      fv.addElement(new Option(
				   "\tTurn off normalization of the vector of kernels",
			"N", 0, "-N"));
      return fv.elements();
  }

  /**
   * Returns a string describing this kernel.
   *
   * @return                  A description of the kernel as a string.
   */
  @Override
  public String toString() {

    String s = "";
    s += "-----\n"
    	+ "Rel kernel name: \"" + getClass().getName() + "\"\n";
    s+=super.toString();
    s += "-----\n" + elemKernel;
    s += "-----\n" + setKernel;
    s += "-----\n" + listKernel;
    return s;
  }
}
