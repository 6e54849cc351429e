/*
 * Plots the SID filter cutoff curve in a window. The constructor turns the 6581 and 8580 f0 point
 * lists into 2048-entry tables, builds 12-bit and 8-bit DAC tables, and hands the 6581 table to
 * PlotGraph, which draws it as a white polyline on black.
 */
package mos.sid;

import app.Application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Graph extends Application {
	private Graph() {
			JPanel panel = new JPanel(new BorderLayout());
			// Both tables hold 2048 entries, a power of two, which PlotGraph's index mask relies
			// on.
			int[] f0_6581 = new int[2048];
			int[] f0_8580 = new int[2048];
		Electrical_Component.interpolate(SIDfilter.f0_points_6581, 0, SIDfilter.f0_points_6581.length - 1, f0_6581, 1.0);
		Electrical_Component.interpolate(SIDfilter.f0_points_8580, 0, SIDfilter.f0_points_8580.length - 1, f0_8580, 1.0);
			Electrical_Component.build_dac_table(12, 2.2, false);
			Electrical_Component.build_dac_table( 8, 2.2, false);

			PlotGraph plotGraph = new PlotGraph(f0_6581);
			plotGraph.setBackground(Color.BLACK);
			panel.add(plotGraph);
			JFrame frame = new JFrame("SID filter f0");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(panel);
			frame.setSize(640, 480);
			frame.setVisible(true);
		}
	
	public void startUp() {
		
	}

	@Override
	public void startUp(String[] args) {
		
	}

	@Override
	public void suspend() {
		
	}

	@Override
	public void shutdown() {
		
	}
	

	private static class PlotGraph extends JComponent {
		private final double dataLength;
		private int posX;
		private final int dataMask;
		boolean ON = true;
		private int[] data;
		PlotGraph(int[] data) {
			this.data = data;
			dataLength = data.length;
			// With 2048 entries the mask is 2047, and it wraps indexes correctly only when the
			// length is a power of two.
			dataMask = (int) dataLength-1;
		}
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			g.setColor(Color.WHITE);
			// Values are scaled so that 0 sits at the bottom edge and 18000 at the top; larger
			// values plot above the window.
			double range = 18000.0;
			double xFactor = getWidth() / dataLength;
			double yFactor = getHeight() / range;
			double x = 0.0;
			
			// posX stays 0, so start is -2048, and (start + l) & dataMask reduces to l because +
			// binds before &; for example, l = 5 gives 5.
			int start = posX - (int)dataLength;

			for (int l = 0; l < dataLength-1d; l++) {
				g.drawLine((int) x, (int) ((range - data[start + l & dataMask]) * yFactor)
					, (int) (x += xFactor), (int) ((range - data[start + l +1 & dataMask]) * yFactor));
			}
		}
	}
	
	public static void main(String[] args) {
		new Graph();
	}
}
