/*
 * Backs a list that shows one node of a course-category tree as a header row, followed by the
 * nodes added beneath it. The constructor and both navigation buttons rebuild the list by calling
 * addNode on the current root. addNode fills allsCache, which holds every loaded node, and alls,
 * which holds the rows actually shown. filterNode and setExpandLevel rebuild alls from allsCache,
 * so allsCache must be filled before either runs. Each rebuild ends with notifyDataSetChanged so
 * the ListView reads getCount and getView again.
 */
package com.mirerio.mixmic.activity.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;
import java.util.List;

public class CourseCatalogAdapter extends BaseAdapter {

	private Context con;
	private LayoutInflater inflater;
	/**
	 * Every node loaded under the current root, in the order addNode visited them; alls is the
	 * visible subset drawn from it.
	 */
	private List<Node> allsCache = new ArrayList<Node>();
	private List<Node> alls = new ArrayList<Node>();
	private CourseCatalogAdapter oThis = this;
	private boolean hasCheckBox = true;
	private int expandedIcon = -1;
	private int collapsedIcon = -1;
	private boolean isCheckNode = false;
	private Node curNode = null;

	public CourseCatalogAdapter(Context context, Node curNode) {
		this.con = context;
		this.inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.curNode = curNode;
		addNode(curNode);
	}

	/**
	 * Adds the node, then recurses only into children whose parent value equals the current root's
	 * value, so a grandchild is added only if its own parent's value matches curNode's.
	 */
	private void addNode(Node node) {
		alls.add(node);
		allsCache.add(node);
		if (!node.isLeaf()) {
			for (int i = 0; i < node.getChildren().size(); i++) {
				if(node.getChildren().get(i).getParent().getValue().equals(curNode.getValue()))
				{
					addNode(node.getChildren().get(i));
				}
			}
		}
	}

	/**
	 * Sets the flag on the node and, recursively, on every descendant, so checking a parent checks
	 * its whole subtree.
	 */
	private void checkNode(Node node, boolean isChecked) {
		node.setChecked(isChecked);
		for (int i = 0; i < node.getChildren().size(); i++) {
			checkNode(node.getChildren().get(i), isChecked);
		}
	}
	
	/**
	 * Reads from allsCache rather than alls, so checked nodes hidden by a collapse are still
	 * returned.
	 */
	public List<Node> getSeletedNodes() {
		List<Node> ns = new ArrayList<Node>();
		for (int i = 0; i < allsCache.size(); i++) {
			final Node n = allsCache.get(i);
			if (n.isChecked()) {
				ns.add(n);
			}
		}
		return ns;
	}

	/**
	 * Keeps root nodes plus any node whose parent is not collapsed; the order of allsCache is
	 * kept, so children stay under their parents.
	 */
	private void filterNode() {
		alls.clear();
		for (int i = 0; i < allsCache.size(); i++) {
			final Node n = allsCache.get(i);
			if ((!n.isParentCollapsed()) || n.isRoot()) {
				alls.add(n);
			}
		}
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public void setExpandedCollapsedIcon(int expandedIcon, int collapsedIcon) {
		this.expandedIcon = expandedIcon;
		this.collapsedIcon = collapsedIcon;
	}

	/**
	 * Nodes above the level are expanded, nodes at it are collapsed, and deeper ones are dropped
	 * from the visible rows: with level 1, level-0 nodes expand, level-1 nodes show collapsed, and
	 * level-2 nodes are hidden.
	 */
	public void setExpandLevel(int level) {
		this.alls.clear();
		for (int i = 0; i < allsCache.size(); i++) {
			final Node n = allsCache.get(i);
			if (n.getLevel() <= level) {
				if (n.getLevel() < level) {
					n.setExpanded(true);
				} else {
					n.setExpanded(false);
				}
				alls.add(n);
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Toggles a non-leaf node and refilters; a leaf row does nothing. The position indexes alls,
	 * the visible rows.
	 */
	public void ExpandOrCollapse(int position) {
		final Node n = alls.get(position);
		if ((n != null) && !n.isLeaf()) {
			n.setExpanded(!n.isExpanded());
			filterNode();
			this.notifyDataSetChanged();
		}

	}

	@Override
	public int getCount() {
		return alls.size();
	}

	@Override
	public Object getItem(int position) {
		return alls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_course_types_listview_tree, null);
			holder = new ViewHolder();
			holder.imgExpend = (ImageView) convertView.findViewById(R.id.iv_node_next_level);
			holder.txtContent = (TextView) convertView.findViewById(R.id.txt_course_menu_types_content);
			holder.tvSplit = (TextView) convertView.findViewById(R.id.tv_split);
			holder.ivUpLevel = (ImageView) convertView.findViewById(R.id.iv_root_node_up_level);
			// The row position is stored as the button's id and refreshed on reuse below, because
			// the shared click listener reads it to pick the node to open.
			holder.imgExpend.setId(position);
			convertView.setId(position);
			convertView.setTag(holder);
			// Descend: the clicked node becomes the new root of the list
			holder.imgExpend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Node newRoot = allsCache.get(v.getId());
					// Both lists are cleared before addNode so the new root's rows replace the old
					// ones instead of being appended to them.
					allsCache.clear();
					alls.clear();
					curNode = newRoot;
					addNode(curNode);
					notifyDataSetChanged();
				}
			});
			
			// Ascend: the parent of the current root becomes the new root
			holder.ivUpLevel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (curNode.getParent() != null) {
						Node newRoot = curNode.getParent();
						allsCache.clear();
						alls.clear();
						curNode = newRoot;
						addNode(curNode);
						notifyDataSetChanged();
					}
				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.imgExpend.setId(position);
		}


		Node n = alls.get(position);
		if (n != null) {
			// Row 0 is always the current root and is drawn as a header: no prefix, larger text,
			// the split line shown, and the up button hidden when the root's value equals
			// UUID_EMPTY.
			String text=(position == 0?"":con.getResources().getString(R.string.str_point)) + n.getText();
			holder.txtContent.setText(text);
			if (position == 0) {
				holder.tvSplit.setVisibility(View.VISIBLE);
				if(n.getValue().equals(WebserviceMethodFactory.UUID_EMPTY))
				{
					holder.ivUpLevel.setVisibility(View.GONE);
				}
				else
				{
					holder.ivUpLevel.setVisibility(View.VISIBLE);
				}
				holder.imgExpend.setVisibility(View.GONE);
				holder.txtContent.setTextSize(15.0f);
			}
			else {
				holder.tvSplit.setVisibility(View.GONE);
				holder.ivUpLevel.setVisibility(View.GONE);
				holder.imgExpend.setVisibility(View.VISIBLE);
				holder.txtContent.setTextSize(13.0f);
			}
			// Leaves have nothing to open, so the descend button is hidden even on child rows.
			if (n.isLeaf()) {
				holder.imgExpend.setVisibility(View.GONE);
			}
			// Only child rows get the 10-pixel left indent.
			if (position != 0) {
				convertView.setPadding(10, 0, 0, 0);
			}
		}

		// The node matching COURSE_MENU_CUR_TYPE_ID is drawn in blue; every other row is set back
		// to black so a recycled view does not keep the highlight.
		if(WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID.equals(n.getValue()))
		{
			holder.txtContent.setTextColor(con.getResources().getColor(R.color.common_blue));
		}
		else
		{
			holder.txtContent.setTextColor(con.getResources().getColor(R.color.Black));
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView imgExpend;
		ImageView ivUpLevel;
		TextView txtContent;
		TextView tvSplit;
	}

}
