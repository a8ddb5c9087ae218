/*
 * Builds and walks the catalogue trees for courses and document types. Each Node keeps its parent
 * link, ordered children and its expanded, checked and locked flags, and the level and
 * collapsed-ancestor checks climb the parent chain. Two static builders turn GlobalData's flat
 * catalogue lists into a tree under a fresh root: they first map every ID to a node, then attach
 * each node to its parent or to the root.
 */
package com.mirerio.mixmic.activity.course;

import android.content.Context;

import com.mirerio.mixmic.entity.EntityCourseCatalog;
import com.mirerio.mixmic.entity.EntityDocumentCatalog;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类树节点。The root is "全部" with value UUID_EMPTY; its level is 0 and each child is one deeper.
 */
public class Node {

	private Node parent = null;
	private List<Node> children = new ArrayList<Node>();
	private String text;
	private String value;
	private String accessCode = "";
	private boolean isLock = false;
	private boolean isChecked = false;
	/**
	 * Every node starts expanded, so isParentCollapsed is false for every node of a newly built
	 * tree.
	 */
	private boolean isExpanded = true;

	public Node(String text, String value) {
		this.text = text;
		this.value = value;
	}

	/**
	 * Sets the back link as well as adding the child; getLevel and isParentCollapsed rely on that
	 * link.
	 */
	private void add(Node node) {
		node.parent = this;
		children.add(node);
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public boolean isLock() {
		return isLock;
	}

	public void setLock(boolean isLock) {
		this.isLock = isLock;
	}

	public Node getParent() {
		return parent;
	}

	public List<Node> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children.size() == 0;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public int getLevel() {
		// Recurses up the chain, so a grandchild of the root answers 2.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public boolean isParentCollapsed() {
		if (parent == null)
			return false;
		// True when any ancestor is collapsed, not only the direct parent.
		return !parent.isExpanded() || parent.isParentCollapsed();
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	/** 课程分类树：LevelID 1 entries, and those whose parent is not in the list, hang under the root. */
	public static Node GetCouseTypesRootNode(Context context) {
		Node root = new Node("全部", WebserviceMethodFactory.UUID_EMPTY);
		// Iterates a copy of the global list. Every node is created before any is attached, so an
		// entry whose parent comes later in the list still finds it.
		List<EntityCourseCatalog> list = new ArrayList<EntityCourseCatalog>(GlobalData.listCourseCatalog);
		Map<String, Node> nodes = new HashMap<String, Node>();
		for (EntityCourseCatalog c : list) {
			nodes.put(c.CatalogID, new Node(c.CatalogName, c.CatalogID));
		}
		for (EntityCourseCatalog c : list) {
			// An entry whose parent ID is its own ID (p == n) also goes under the root, so no node
			// becomes its own child. Children keep the order of the list.
			Node n = nodes.get(c.CatalogID);
			Node p = nodes.get(c.ParentID);
			(c.LevelID == 1 || p == null || p == n ? root : p).add(n);
		}
		return root;
	}

	/** 文档分类树：a type with an access code is locked unless this member has unlocked it. */
	public static Node GetDocumentTypesRootNode(Context context) {
		Node root = new Node("全部", WebserviceMethodFactory.UUID_EMPTY);
		List<EntityDocumentCatalog> list = new ArrayList<EntityDocumentCatalog>(GlobalData.listDocumentCatalog);
		Map<String, Node> nodes = new HashMap<String, Node>();
		for (EntityDocumentCatalog c : list) {
			Node n = new Node(c.Subject, c.DocumentID);
			n.accessCode = c.AccessCode;
			// An empty AccessCode leaves the type open. A non-empty one locks it, unless its
			// DocumentID is found in GlobalData.listDocumentTypeUnlock.
			n.isLock = !c.AccessCode.equals("");
			for (int i = 0; i < GlobalData.listDocumentTypeUnlock.size(); i++) {
				if (GlobalData.listDocumentTypeUnlock.get(i).TypeID.equals(c.DocumentID))
					n.isLock = false;
			}
			nodes.put(c.DocumentID, n);
		}
		for (EntityDocumentCatalog c : list) {
			// Attaching works as in the course tree: LevelID 1, a missing parent or a self-parent
			// puts the node under the root.
			Node n = nodes.get(c.DocumentID);
			Node p = nodes.get(c.ParentDocumentID);
			(c.LevelID == 1 || p == null || p == n ? root : p).add(n);
		}
		return root;
	}
}
