/*
 * Extends the course catalogue adapter for the document type tree. The constructor flattens the
 * whole tree, root first, and getView recolours each row's title by comparing the node's value
 * with WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID.
 */
package com.mirerio.mixmic.activity.document;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirerio.mixmic.activity.course.CourseCatalogAdapter;
import com.mirerio.mixmic.activity.course.Node;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The course catalogue tree adapter over the document types. The row of the selected document type
 * is drawn blue, and allsCache holds every node of the tree so a type can be unlocked in place.
 */
public class DocumentCatalogAdapter extends CourseCatalogAdapter {

	public List<Node> allsCache = new ArrayList<Node>();
	private Context con;

	public DocumentCatalogAdapter(Context context, Node curNode) {
		super(context, curNode);
		this.con = context;
		cacheNode(curNode);
	}

	/**
	 * Depth-first with the parent before its children: the root, then its first child and all that
	 * child's descendants, then the next child.
	 */
	private void cacheNode(Node node) {
		allsCache.add(node);
		for (int i = 0; i < node.getChildren().size(); i++) {
			cacheNode((Node) node.getChildren().get(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		Node n = (Node) getItem(position);
		TextView txtContent = (TextView) v.findViewById(R.id.txt_course_menu_types_content);
		if (WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID.equals(n.getValue())) {
			txtContent.setTextColor(con.getResources().getColor(R.color.common_blue));
		} else {
			txtContent.setTextColor(con.getResources().getColor(R.color.Black));
		}
		return v;
	}
}
