/*
 * Shows a list of Order rows through an ArrayAdapter, each row holding a question, an answer and a
 * common answer. getView reuses or inflates the row layout, fills the three text views from the
 * Order at that position, and colours both answers red when they differ and green when they match.
 */
package net.lanrevio.akinator.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanrevio.akinator.R;

public class OrderAdapter extends ArrayAdapter<Order> {
    /**
     * This is the same list given to the superclass, so adapter positions index it directly.
     */
    private ArrayList<Order> items;
	private Activity act;

    public OrderAdapter(Context context, int textViewResourceId, ArrayList<Order> items, Activity act) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.act = act;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as is; only a missing one is inflated, with no parent view.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row, null);
            }
            Order o = items.get(position);
            if (o != null) {
                    TextView question = (TextView) v.findViewById(R.id.TheQuestion);
                    TextView answer = (TextView) v.findViewById(R.id.AnswerItself);
                    TextView common = (TextView) v.findViewById(R.id.CommonAnswerItself);
                    if (question != null) 
                    {
                          question.setText(o.getQuestion());                            
                    }
                    if (answer != null)                          
                         answer.setText(o.getAnswer());  
                    if (common != null)                          
                    	 common.setText(o.getCommonAnswer());
                    // getAnswer must be non-null here because equals is called on it. For example,
                    // answer "Yes" against common "No" turns both red, while "Yes" against "Yes"
                    // turns both green.
                    if (common != null && answer != null && !o.getAnswer().equals(o.getCommonAnswer()))
                    	{
                    		answer.setTextColor(Color.argb(255, 233, 43, 45));
                    		common.setTextColor(Color.argb(255, 233, 43, 45));
                    	}else{
                    		answer.setTextColor(Color.argb(255, 75, 200, 65));
                    		common.setTextColor(Color.argb(255, 75, 200, 65));
                    	}
            }
            return v;
    }

}
