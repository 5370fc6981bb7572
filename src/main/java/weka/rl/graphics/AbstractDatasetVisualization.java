/*
 * Builds a scatter-plot window for a relational clusterer's result. The constructor stores the
 * clusterer and at once calls the subclass's createDataset, which fills dataset and may also fill
 * the per-point text annotations and per-cluster shapes. view then turns these into a JFreeChart
 * scatter plot, draws each cluster shape tinted with its series colour, and shows the frame
 * centred on screen.
 */
package weka.rl.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Ellipse2D;
import java.text.NumberFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

import weka.core.Summarizable;
import weka.rl.clusterers.RelClusterer;

public abstract class AbstractDatasetVisualization extends ApplicationFrame implements Summarizable {

    protected XYSeries[] datasetArray;
    protected XYTextAnnotation[] plot_annotations=null;
    protected Ellipse2D[] plot_clusters=null;
    NumberFormat regularNumberformat;

   	protected XYDataset dataset=null;
    protected JFreeChart chart;
    protected RelClusterer model;
    

    public AbstractDatasetVisualization(RelClusterer clusterer) {
		super("Rel_weka: " + clusterer.getInstances().relationName());
		model = clusterer;
		regularNumberformat = NumberFormat.getInstance();
		regularNumberformat.setMaximumFractionDigits(0);
		
		// createDataset runs from this superclass constructor, before a subclass's field
		// initializers, so a subclass field it sets keeps its value only when declared without an
		// initializer; a failure is printed and leaves dataset as it was.
		try {
			createDataset(model);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    
    protected String PKformat(double number){
    	// Zero, negatives, both infinities and NaN all print as "N/A", since Double.MIN_VALUE is
    	// the smallest positive double; other values are rounded to whole numbers, e.g. 12.6 gives
    	// "13".
    	if(number<=Double.MIN_VALUE || number>=Double.MAX_VALUE || Double.isNaN(number)){
    		return "N/A";
    	}
    	return regularNumberformat.format(number);
    }
   
    public void view() {
		JFreeChart chart = ChartFactory.createScatterPlot(model.getClass()+" on " + model.getInstances().relationName(),
				"X",
				"Y", 
				dataset,
                PlotOrientation.VERTICAL,
                true,       // show legend
                true,       // use tooltips
                false       // configure chart to generate URLs?
            );
		
		XYPlot plot = (XYPlot) chart.getPlot();
		if(plot_clusters!=null){
			for (int i=0;i<plot_clusters.length;i++){
				// Shape i is filled with series i's paint at alpha 50 out of 255, so each cluster
				// region overlays its points translucently in their colour.
				plot.addAnnotation(new XYShapeAnnotation(plot_clusters[i], new BasicStroke(0.5f), Color.LIGHT_GRAY, nextColor((Color)plot.getRenderer().getItemPaint(i, 0))));	
			}
		}
		
		if(plot_annotations!=null){
			for (int i=0;i<plot_annotations.length;i++){
				plot.addAnnotation(plot_annotations[i]);	
			}
		}
		
		NumberAxis axis = ((NumberAxis) plot.getRangeAxis()); 
		
		// The Y range fits the data instead of stretching to zero, and spans at least 1.0 so a
		// near-constant Y still gets a readable axis.
		axis.setAutoRangeIncludesZero(false);
		axis.setAutoRangeMinimumSize(1.0);
       
		ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(500, 270));
        setContentPane(chartPanel);
        
        this.setSize(600, 450);
        RefineryUtilities.centerFrameOnScreen(this);
		this.setVisible(true);
	}
    
    private Color nextColor(Color template){
    	return new Color(template.getRed(), template.getGreen(), template.getBlue(), 50);
    }

    
    public XYDataset getDataset(){
    	return dataset;
    }

    public abstract void createDataset(RelClusterer clusterer) throws Exception;
    
    @Override
    public abstract String toSummaryString();
    
}
