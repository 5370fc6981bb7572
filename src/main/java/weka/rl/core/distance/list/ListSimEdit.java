package weka.rl.core.distance.list;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Implementation to compute similarity between two lists using the classical
 * edit distance.
 */
public class ListSimEdit extends ListSim{
	
	/**
	 * Dynamic programming table for each of similarity 
	 */
	protected double[][] editMtx;
	
	/**
	 * Similarity matrix. 
	 */
  protected EMatrix simMatrix;
	
	/**
	 * File with similarity matrix.
	 */	
	protected String fileSimMatrix="";
	
	/**
	 * Gap open penalty (default -1)
	 */	
	protected int gapOpenPenalty = -1;
	
	/**
	 * Constructor
	 */
	public ListSimEdit() {}

  /**
   * Constructor with initialization of the similarity matrix
   * read from the given reader.
   * @param r - reader
   * @throws Exception
   */
  public ListSimEdit(Reader r) throws Exception{
		// Only the similarity matrix is set; gapOpenPenalty keeps its default of -1.
		this.simMatrix = new EMatrix(r);
	}
	
	/**
	 * Computes the Similarity between two lists 
	 * @param rel - relation 
	 * @param s1 - the first list
	 * @param s2 - the second list
	 * @returns Similarity
	 * @throws RelException
	 */
	public double listSim(Relation rel, String[] s1, String[] s2) throws RelException{		
		// Higher means more similar. There is no empty-list shortcut: with the default penalty, an
		// empty list against three items gives -3, and two empty lists give 0. simMatrix must be
		// set, via -S or the Reader constructor, before this is called; isSimMatrixDefined lets
		// callers check.
		int list1Length;
		int list2Length;
		double sim;
		
		editTableComputationSim(rel, s1, s2);
		
		list1Length = s1.length;
		list2Length = s2.length;
		
		//set Similarity
		sim = editMtx[list1Length][list2Length];
		
		//return Similarity
		return sim;
	}
	
	/**
	 * Checks whether the similarity matrix is defined
	 */
	public boolean isSimMatrixDefined(){
	  if(simMatrix != null)
		  return true;
		else
			return false;
	}
		
	/**
	 * Fill edit matrix for Similarity 
	 * @param rel - relation 
	 * @param s1 - first list
	 * @param s2 - second list
	 * @throws RelException
	 */	
	protected void editTableComputationSim(Relation rel, String[] s1, String[] s2) throws RelException{
		double replace;
		double max;
		int s1Size;
		int s2Size;
			
		s1Size = s1.length;
		s2Size = s2.length;
		
		//define edit table Similarity
		editMtx = new double[s1Size + 1][s2Size + 1];
		// Linear gap cost: the borders hold i or j times gapOpenPenalty, so every gap item costs
		// the same and opening a gap costs nothing extra.
		editMtx[0][0] = 0;
		//update edit table Similarity
		for(int i = 1; i < s1Size + 1; i++)
			editMtx[i][0] = i * gapOpenPenalty;
		for(int j = 1; j < s2Size + 1; j++)
			editMtx[0][j] = j * gapOpenPenalty;			
		//continue filling the matrix
		for(int i = 1; i < s1Size + 1; i++){
			for(int j = 1; j < s2Size + 1; j++){
        // The similarity of the two items, looked up by their labels in simMatrix.
        replace = simMatrix.getElement(s1[i - 1], s2[j - 1]);
				// This uses -Double.MAX_VALUE, not Double.MIN_VALUE. Double.MIN_VALUE is positive,
				// so the maximum could never drop below it.
				max = - Double.MAX_VALUE;
			  if(editMtx[i-1][j-1] + replace > max)
					 max = editMtx[i-1][j-1] + replace;
				if(editMtx[i-1][j] + gapOpenPenalty > max)
					 max = editMtx[i-1][j] + gapOpenPenalty;

				if(editMtx[i][j-1] + gapOpenPenalty > max)
					max = editMtx[i][j-1] + gapOpenPenalty;

				// The best of match score (diagonal), gap in s2 (upper) and gap in s1 (left).
				// Because cells are maximised, gaps cost something only while gapOpenPenalty is
				// negative.
				editMtx[i][j] = max;
			}
		}
	}

	/**
	 * Trace-back the Sim edit table
	 * @param s1 - first list
	 * @param s2 - second list
	 * @param editedList1 - first edited list
	 * @param editedList2 - second edited list
	 * @throws RelException
	 */
	protected void traceBackEditTableSim(String[] s1, String[] s2, FastVector editedList1, FastVector editedList2) throws RelException{
		// Same walk as the distance trace-back: from the corner of the last computed table to
		// [0][0], diagonal first, items appended end first, "-" for gaps. Cells are compared with
		// exact ==, which holds because the same sums are recomputed in the same order.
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
		
		while ((i >= 0) && (j >= 0)){
			if((i > 0) && (j > 0)){
        replace = simMatrix.getElement(s1[i - 1], s2[j - 1]);
				 //diagonal
        if (editMtx[i][j] == (editMtx[i - 1][j - 1] + replace)) {
					editedList1.addElement(s1[i-1]);
					editedList2.addElement(s2[j-1]);
					i--;
					j--;
					continue;
				 }
         //upper
        else if (editMtx[i][j] == (editMtx[i - 1][j] + gapOpenPenalty)) {
          editedList1.addElement(s1[i-1]);
					editedList2.addElement("-");
					i--;
					continue;				
				  //left
        }else if (editMtx[i][j] == (editMtx[i][j - 1] + gapOpenPenalty)){
          editedList1.addElement("-");
					editedList2.addElement(s2[j-1]);
					j--;
				  continue;
				}

			}
			else if((i == 0) && (j > 0)) {
				editedList1.addElement("-");
				editedList2.addElement(s2[j-1]);
				j--;				
				continue;
			}
      else if((i > 0) && (j == 0)) {
				editedList1.addElement(s1[i-1]);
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
	 * Parses the options
	 */
	public void setOptions(String[] options) throws Exception{
		String optionString;
		
		//similarity matrix
		fileSimMatrix = Utils.getOption('S', options);
		// -S is optional here; without it simMatrix keeps its previous value, which is null on a
		// new object.
		if(fileSimMatrix.length() != 0){
			BufferedReader r = new BufferedReader(new FileReader(fileSimMatrix));
			try {
				this.simMatrix = new EMatrix(r);
			} finally {
				r.close();
			}
		}
					
		//gap open penalty
		optionString = Utils.getOption('G', options);
		if (optionString.length() != 0) {
			// The value must be an integer; other text makes parseInt throw NumberFormatException.
			this.gapOpenPenalty = Integer.parseInt(optionString);
		}
		
		// check for remaining options
		Utils.checkForRemainingOptions(options);		
	}


	/**
	 * Gets the options to be set from command line.
	 */
	public String[] getOptions() {

		// An empty file name is kept in the array; toSummaryString skips it.
		String[] newOptions = new String[ 4];

		newOptions[0] = "-S";
	  newOptions[1] = this.fileSimMatrix;

		newOptions[2] = "-G";
		newOptions[3] =  "" + this.gapOpenPenalty;

		return newOptions;
	}
	
	/**
	 * Returns an enumeration of all the available options.
	 */
	public Enumeration listOptions() {

		// 3 is only the initial capacity; two options are listed.
		FastVector fv = new FastVector(3);		
    
		fv.addElement(new Option("\tFile with similarity matrix.", "S", 1
								 , "-S '<file_name>'"));		
		fv.addElement(new Option("\tGap-open penalty (default -1).", "G", 1,
														 "-G <num>"));		
					
		return fv.elements();
	}

	/**
	 * Returns a description of the similarity.
	 *
	 * @return a description of the similarity as a string.
	 */
	public String toString() {
		
		StringBuffer text  = new StringBuffer(super.toString());;
		
		//similarity matrix
		if(this.fileSimMatrix.length() != 0)
		  text.append("Similarity matrix: \""+ this.fileSimMatrix + "\"\n");		
		
		//gap open penalty
		text.append("Gap-open penalty: "+ this.gapOpenPenalty + "\n");
				
		return text.toString();
  }	
	  
	/**
	 * Main method for testing this class
	 */
	public static void main(String[] args) {	
				
		try {
			boolean verbose = Utils.getFlag('v', args);	
			String list1;
		  String list2;
      String s1[];
      String s2[];

      list1 = "RCLSDAQCPGVKKCCEGFCGKDCMDP";
		  list2 = "RCLSDAQCPGVKKCCEGFCGKDCMDP";
			
			//itemsets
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
			ListSimEdit listSimEdit = new ListSimEdit();		
			// Needs -S in args. Without it simMatrix stays null, listSim below throws, and the
			// catch prints the trace.
			listSimEdit.setOptions(args);
			System.err.println(listSimEdit);									

			System.err.println("list1: "+ list1);
			System.err.println("list2: "+ list2+"\n");								
			
			System.err.println("Similarity: "+ listSimEdit.listSim(null, s1, s2));
			
			fv1.removeAllElements();
			fv2.removeAllElements();
			listSimEdit.traceBackEditTableSim(s1, s2, fv1, fv2);
			
			System.err.print("s1: ");
			for(int i=fv1.size()-1; i>=0; i--)
				 System.err.print(fv1.elementAt(i));

			System.err.print("\ns2: ");
			for(int i=fv2.size()-1; i>=0; i--)
				 System.err.print(fv2.elementAt(i));
			System.err.println();

			if(verbose==true){
        System.err.print("\nThe edit matrix:\n");
			  EMatrix editM = new EMatrix(listSimEdit.editMtx);
			  System.err.println(editM.toString());
        System.err.print("The smilarity matrix:\n");
			  System.err.println(listSimEdit.simMatrix.toString());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
