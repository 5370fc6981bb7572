package weka.rl.core.distance.list;

import weka.core.FastVector;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Simple implementation to compute distance between two lists using the classical
 * edit distance.
 */
public class ListDistEditSimple extends ListDist{

	/**
	 * Dynamic programming table for each of distance
	 */
	protected double[][] editMtx;

	/**
	 * Constructor
	 */
	public ListDistEditSimple() {}

	/**
	 * Computes the distance between two lists 
	 * @param rel - relation 
	 * @param s1 - the first list
	 * @param s2 - the second list
	 * @returns - distance
	 * @throws RelException
	 */
	public double listDistance(Relation rel, String[] s1, String[] s2) throws RelException{		
		// Returns the raw number of edits, not a normalised value. Two empty lists give 0, and one
		// empty list gives the other's length, one insertion an item. Neither early return rebuilds
		// editMtx.
		int list1Length;
		int list2Length;
		double dist;
		
		//if both are same and 0 return zero
		if((s1.length == 0) && (s2.length == 0))
			return 0;
		//if at least one of the two lists is zero return the other's length
		if((s1.length == 0) || (s2.length == 0))
			return s1.length + s2.length;
		
		// Leaves the filled table in editMtx, which the trace-back reads afterwards.
		editTableComputationDist(rel, s1, s2);
		
		list1Length = s1.length;
		list2Length = s2.length;
		
		//set distance
		dist = editMtx[list1Length][list2Length];
		
		//return distance
		return dist;
	}

	/**
	 * Fill edit matrix for distance 
	 * @param rel - relation 
	 * @param s1 - first list
	 * @param s2 - second list
	 * @throws RelException
	 */
	protected void editTableComputationDist(Relation rel, String[] s1, String[] s2) throws RelException{
		double replace;
		double min;
		int s1Size;
		int s2Size;

		// editMtx is rebuilt on every call with size (n+1) x (m+1). Row 0 and column 0 hold the
		// cost of deleting or inserting every item so far.
		s1Size = s1.length;
		s2Size = s2.length;

		//define edit table distance
		editMtx = new double[s1Size + 1][s2Size + 1];
		editMtx[0][0] = 0;
		//update edit table distance
		for(int i = 1; i < s1Size + 1; i++)
			editMtx[i][0] = editMtx[i - 1][0] + 1;
		for(int j = 1; j < s2Size + 1; j++)
			editMtx[0][j] = editMtx[0][j - 1] + 1;			
		//continue filling the matrix
		for(int i = 1; i < s1Size + 1; i++){
			for(int j = 1; j < s2Size + 1; j++){
				// Items match only by equals, so the comparison is exact and case-sensitive.
				replace = (s1[i - 1].equals(s2[j - 1])?0:1);
								
        //most general edit distance
				min = Double.MAX_VALUE;
				if(editMtx[i - 1][j - 1] + replace < min)
				  min = editMtx[i - 1][j - 1] + replace;
						
				if(editMtx[i - 1][j] + 1 < min)
				  min = editMtx[i - 1][j] + 1;
				
			  if(editMtx[i][j - 1] + 1 < min)
				  min = editMtx[i][j - 1] + 1;
												
				// Each cell is the cheapest of substitution (diagonal), deletion (upper) and
				// insertion (left). For example, "ab" against "b" ends with editMtx[2][1] = 1.
				editMtx[i][j] = min;
			}
		}
	}

	/**
	 * Trace-back of the dynamic programming table for distance
	 * @param s1 - first list
	 * @param s2 - second list
	 * @param editedList1 - first edited list
	 * @param editedList2 - second edited list
	 * @throws RelException
	 */
	protected void traceBackEditTableDist(String[] s1, String[] s2, FastVector editedList1, FastVector editedList2) throws RelException{
		// Walks from the bottom-right corner back to [0][0] over the table of the last
		// listDistance call, so s1 and s2 must be the lists that built it. Items are appended end
		// first, so callers read the vectors backwards, and "-" marks a gap. The diagonal is tried
		// first, so ties prefer substitution over gaps.
		int i;
		int j;
		int list1Length;
		int list2Length;
		double replace;

		if(editMtx == null)
			throw new RelException("Edit distance tablehas not been initialized");
			
		list1Length = s1.length;
		list2Length = s2.length;
			
		i = list1Length;
		j = list2Length;
		// The loop stops at the break once both indices reach zero.
		while ((i >= 0) && (j >= 0)){
			if((i > 0) && (j > 0)){
				replace = (s1[i - 1].equals(s2[j - 1])?0:1);
				//diagonal
				if (editMtx[i][j] == (editMtx[i - 1][j - 1] + replace)) {
					editedList1.addElement(s1[i - 1]);
					editedList2.addElement(s2[j - 1]);
					i--;
					j--;
					continue;
				}
				//upper
				else if (Utils.eq(editMtx[i][j] , (editMtx[i - 1][j] + 1))) {
					editedList1.addElement(s1[i - 1]);
					editedList2.addElement("-");
					i--;
					continue;				
				//left
				}else if (Utils.eq(editMtx[i][j] , (editMtx[i][j - 1] + 1))) {
					editedList1.addElement("-");
					editedList2.addElement(s2[j - 1]);
					j--;
				continue;
			}
		}
			else if((i == 0) && (j > 0)) {
				editedList1.addElement("-");
				editedList2.addElement(s2[j - 1]);
				j--;				
				continue;
			}
			else if((i > 0) && (j == 0)) {
				editedList1.addElement(s1[i - 1]);
				editedList2.addElement("-");
				i--;				
				continue;
			}
			else{
				//it should never get here
				break;
			}				
		}
	}

  /**
   * Trace-back the dynamic programming table for distance
   * (string version)
   * @param list1 - first list
   * @param list2 - second list
   * @param editedList1 - first edited list
   * @param editedList2 - second edited list
   * @throws RelException
   */
  public void traceBackEditTableDist(String list1, String list2, FastVector editedList1, FastVector editedList2) throws RelException{

    // If either list has a comma, or isSeparator is set, both are split on commas, so a list
    // without commas becomes one item. Otherwise each is split into single characters.
    boolean deliminator = false;

//comma separated items (or separator column defined in relation class)
if(list1.indexOf(",") != -1 || list2.indexOf(",") != -1 || isSeparator)
  deliminator = true;
String s1[];
if(deliminator)
  s1 = list1.split(",");
else{
  s1 = list1.length() == 0 ? new String[0] : list1.split("");
}
String s2[];
if(deliminator)
  s2 = list2.split(",");
else{
  s2 = list2.length() == 0 ? new String[0] : list2.split("");
}
// Uses editMtx as it stands, so listDistance must first have run on lists split the same way.
this.traceBackEditTableDist(s1,s2,editedList1,editedList2);
  }
  
	/**
	 * Main method for testing this class.
	 *
	 * @param args should contain command line arguments to the scheme
	 */
	public static void main(String[] args) {	
				
		try {
		  boolean verbose = Utils.getFlag('v', args);	
		  String list1, list2;
		  String s1[], s2[];
		 
      list1 = "HEAGAWGHEE";
		  list2 = "PAWHEAE";

			//itemsets (standard)
			if(list1.indexOf(",") == -1 && list2.indexOf(",") == -1){
        s1 = list1.length() == 0 ? new String[0] : list1.split("");
        s2 = list2.length() == 0 ? new String[0] : list2.split("");
	    }
	    else{
		    s1 = list1.split(",");
			  s2 = list2.split(",");
			}

      FastVector fv1 = new FastVector();
      FastVector fv2 = new FastVector();
			ListDistEditSimple listDistEditSimple = new ListDistEditSimple();		
			listDistEditSimple.setOptions(args);
			System.err.println(listDistEditSimple);									
			System.err.println("\nlist1: "+ list1);
			System.err.println("list2: "+ list2+"\n");								
			
			System.err.println("Distance: "+ listDistEditSimple.listDistance(null, s1, s2));
      listDistEditSimple.traceBackEditTableDist(s1, s2, fv1, fv2);

			System.err.print("s1: ");
      // Printing backwards restores the order lost in the trace-back.
      for(int i=fv1.size()-1; i>=0; i--)
				 System.err.print(fv1.elementAt(i));

      System.err.print("\ns2: ");
			for(int i=fv2.size()-1; i>=0; i--)
				 System.err.print(fv2.elementAt(i));
			System.err.println();

			if(verbose==true){	
        System.err.print("\nThe edit matrix:\n");
				EMatrix editM = new EMatrix(listDistEditSimple.editMtx);
				System.err.println(editM.toString());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
