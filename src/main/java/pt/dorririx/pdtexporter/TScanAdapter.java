/*
 * Supplies an adapter view with one row per scan read from the database. scans stays null, and
 * getCount reports zero, until reloadData runs. Each row is a ScanView showing a scan's barcode
 * and quantity, and getView reuses a passed-in row rather than building a new one.
 */
package pt.dorririx.pdtexporter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TScanAdapter extends BaseAdapter {
	Context context;
	ArrayList<TScan> scans;
	
	public TScanAdapter(Context ctx) {
		context = ctx;
	}
	public void reloadData(){
		// Replaces the whole list with a fresh database read, then notifies observers so attached
		// views redraw.
		scans = DbAdapter.getInstance(context).getScans();
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		if (scans != null && scans.size()>0)
			return scans.size();
		else
			return 0;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (scans != null && scans.size()>0)
			return scans.get(position);
		else 
			return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScanView s;
		if (convertView == null){
			s = new ScanView(context);
		}else{
			s = (ScanView)convertView;
		}
		
		s.setScan(scans.get(position));
		return s;
	}
	
	public class ScanView extends FrameLayout{
		private TextView barcode;
		private TextView qtd;
		private TScan scan;
		
		public ScanView(Context context) {
			super(context);
			InitView(context);
		}
		public void setScan(TScan scan){
			this.scan = scan;
			barcode.setText(scan.getBarcode());
			// A quantity of 3 is shown as "3.0 x".
			qtd.setText(String.valueOf(this.scan.getQtd()) + " x");
		}

		public ScanView(Context context, AttributeSet attrs) {
			super(context, attrs);
			InitView(context);
		}
		public void InitView(Context context){
			// The inflated layout becomes a child of this frame, so the lookups below search
			// inside it.
			addView(View.inflate(context, R.layout.tscan, null));
			
			barcode = this.findViewById(R.id.barcode);
			qtd = this.findViewById(R.id.qtd);
		}
	}

}
