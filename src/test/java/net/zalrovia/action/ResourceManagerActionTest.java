/*
 * Checks resources, their right types and the granting of resource rights through ConsoleClient as
 * the administrator. addResource creates a resource and reads its id from the resource tree, which
 * the later steps depend on. resourceJob covers add, modify, sort and delete of resources.
 * rightTypesAndGrants adds right types to a new resource, then grants the resource to the root
 * organisation. It changes that grant and removes it by sending text definitions, and checks the
 * stored definition after each step.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.EntityResourceRight;
import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;

/**
 * Resources (ResourceManagerAction), their right types (ResourceRightTypeManagerAction) and the granting of
 * resource rights (GrantResourceRightAction), through the front controller, against the database.
 */
class ResourceManagerActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Loads the resource manage page, asserting its view, and looks the name up in its orgTree
	 * string, giving null when absent.
	 */
	static String resourceId(ConsoleClient c, String name) throws Exception {
		assertEquals("/sysadmin/ResourceManage.jsp", c.post("ResourceManager.pfm"));
		return ConsoleClient.treeId(c.text("orgTree"), name);
	}

	/**
	 * Fills the add form with fixed values; the test checks the message page and the reload
	 * script, then returns the id found by name.
	 */
	static String addResource(ConsoleClient c, String parentId, String name) throws Exception {
		assertEquals(MSG, c.post("AddResource.pfm", "parentId", parentId, "name", name, "url", "u.jsp", "icon", "",
				"accessMethod", "0", "isApp", "0", "description", "", "SystemMark", "smartcms"));
		assertEquals("parent.location = \"ResourceManager.pfm?type=add\";", c.text("javascript"));
		return resourceId(c, name);
	}

	@Test
	void resourceJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// The nanoTime suffix keeps names apart from rows earlier runs left.
		String name = "H10资源" + System.nanoTime() % 1000000;
		assertEquals("/sysadmin/AddResource.jsp", c.post("GetAddResource.pfm"));
		// The parent goes at the top level ("0") so that its two children can be sorted on their
		// own.
		String parent = addResource(c, "0", name);
		String a = addResource(c, parent, name + "甲");
		String b = addResource(c, parent, name + "乙");
		assertNotNull(a);

		assertEquals("/sysadmin/ModifyResource.jsp", c.post("GetModifyResource.pfm", "id", a));
		Resource res = (Resource) c.attr("res");
		// The modify form's parent tree leaves out the resource being edited.
		assertFalse(c.text("orgTree").contains(name + "甲"));
		assertEquals(MSG, c.post("ModifyResource.pfm", "id", a, "parentId", parent, "hierarchy", res.getHierarchy(),
				"name", name + "丙", "url", "v.jsp", "icon", "", "accessMethod", "1", "isApp", "1", "description", "d", "systemMark", "smartcms"));
		assertNotNull(resourceId(c, name + "丙"));

		assertEquals("/sysadmin/SortResource.jsp", c.post("GetSortResource.pfm", "id", parent));
		Resource[] ress = (Resource[]) c.attr("ress");
		assertEquals(2, ress.length);
		// The sort takes hierarchy values joined by commas in the new order; ress[1] first swaps
		// the two children.
		assertEquals(MSG, c.post("SortResource.pfm", "parentId", parent, "hierarchy", ress[1].getHierarchy() + "," + ress[0].getHierarchy()));
		c.post("GetSortResource.pfm", "id", parent);
		// After the swap, b comes first.
		assertEquals(name + "乙", ((Resource[]) c.attr("ress"))[0].getName());

		assertEquals(MSG, c.post("DelResource.pfm", "id", b));
		assertNull(resourceId(c, name + "乙"));
		// a form with the numbers left empty
		assertEquals(MSG, c.post("AddResource.pfm", "parentId", parent, "name", "x", "accessMethod", "", "isApp", "0"));
		assertEquals("新增资源失败", c.text("message"));
		assertEquals("GetAddResource.pfm", c.text("back_url"));
		// The children are deleted before their parent.
		c.post("DelResource.pfm", "id", a);
		c.post("DelResource.pfm", "id", parent);
	}

	@Test
	void rightTypesAndGrants() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "H10权限资源" + System.nanoTime() % 1000000;
		String resId = addResource(c, "0", name);

		assertEquals("/sysadmin/ResourceRightTypeManage.jsp", c.post("ResourceRightTypeManage.pfm"));
		assertEquals("/sysadmin/AddResourceRightType.jsp", c.post("GetAddResourceRightType.pfm", "resId", resId));
		// The add form carries the resource's name.
		assertEquals(name, c.text("name"));
		assertEquals(MSG, c.post("AddResourceRightType.pfm", "resId", resId, "rightName", "编辑", "rightClass", "1"));
		assertEquals("新增成功", c.text("message"));
		c.post("AddResourceRightType.pfm", "resId", resId, "rightName", "审核", "rightClass", "2");
		assertEquals("/sysadmin/ListResourceRightType.jsp", c.post("ListRightType.pfm", "resId", resId));
		ResourceRightType[] rrts = (ResourceRightType[]) c.attr("rrts");
		assertEquals(2, rrts.length);
		// A right type is addressed by resId together with its sequenceId; the first type's
		// sequenceId keys the change below.
		String seq = "" + rrts[0].getSequenceId();
		assertEquals("/sysadmin/ModifyResourceRightType.jsp", c.post("GetModifyResourceRightType.pfm", "resId", resId, "sequenceId", seq));
		assertEquals(MSG, c.post("ModifyResourceRightType.pfm", "resId", resId, "sequenceId", seq, "rightName", "编写", "rightClass", "1"));
		assertEquals("修改成功", c.text("message"));
		// rightClass left empty
		c.post("AddResourceRightType.pfm", "resId", resId, "rightName", "x", "rightClass", "");
		assertEquals("新增失败", c.text("message"));
		// The second type is removed, leaving only the first under its new name.
		assertEquals(MSG, c.post("DelResourceRightType.pfm", "resId", resId, "sequenceId", "" + rrts[1].getSequenceId()));
		c.post("ListRightType.pfm", "resId", resId);
		rrts = (ResourceRightType[]) c.attr("rrts");
		assertEquals(1, rrts.length);
		assertEquals("编写", rrts[0].getRightName());

		// grant the resource to the root organisation (entity type 3), change and remove the grant
		assertEquals("/sysadmin/ShowGrantResourceRight.jsp", c.post("GrantResourceRight.pfm"));
		assertTrue(c.text("resource").contains(name));
		assertEquals("/sysadmin/ListGrantEntityForResource.jsp", c.post("GrantResRightByResource.pfm", "resId", resId));
		EntityResourceRight err = (EntityResourceRight) c.attr("rightTypes");
		assertEquals(4, err.getRightTypes().length);
		assertEquals("/sysadmin/ShowAddResRightByResource.jsp", c.post("ShowAddResRightByResource.pfm", "resId", resId));
		// The organisation tree again opens with the node of id 0 and parent -1.
		assertTrue(c.text("orgList").startsWith("[[0,-1,"));
		assertEquals("/sysadmin/ListUnGrantedEntityByOrg.jsp", c.post("ListUnGrantedEntityByOrg.pfm", "resId", resId, "orgId", "1"));
		// Entity entries begin with quoted fields, here "1" and "0" for the root organisation.
		assertTrue(c.text("entity").contains("[\"1\",\"0\","));
		// Grant line fields: resource id, system mark, entity id 1, entity type 3; the right bits
		// and state follow in each post.
		String line = resId + ",smartcms,1,3,";
		// The definition has [add], [update] and [delete] sections split by CRLF; action 1 puts
		// the line under [add] with right bits 4 and state 0.
		assertEquals(MSG, c.post("setEntityResourceRights.pfm", "resId", resId, "action", "1", "state", "0",
				"adminRightDefine", "[add]\r\n" + line + "4,0[update]\r\n[delete]\r\n"));
		assertEquals("成功添加实体资源权限", c.text("message"));
		assertEquals("/sysadmin/ListGrantedOrgByResource.jsp", c.post("ListGrantedOrgByResource.pfm", "resId", resId));
		// The granted organisation now shows in the list with a true flag.
		assertTrue(c.text("organize").contains(",true,0]"));
		assertEquals("/sysadmin/ListGrantedEntityByOrg.jsp", c.post("ListGrantedEntityByOrg.pfm", "resId", resId, "orgId", "1"));
		assertTrue(c.text("entity").contains("[\"1\",\"0\","));
		// Action 2 puts the line under [update] with bits 12 (8 + 4) and answers with a redirect
		// to the grant page instead of the message page.
		assertEquals("/sysadmin/GrantResRightByResource.pfm?resId=" + resId, c.post("setEntityResourceRights.pfm", "resId", resId,
				"action", "2", "state", "0", "adminRightDefine", "[add]\r\n[update]\r\n" + line + "12,0[delete]\r\n"));
		assertEquals("/sysadmin/ShowResourceRightsByXml.jsp", c.post("GetGrantResourceRightsDefine.pfm", "resId", resId));
		// The stored XML now holds rightbit 12.
		assertTrue(c.text("adminRight").contains("<rightbit>12</rightbit>"));
		// Action 3 puts the line under [delete]; afterwards the definition holds no Right element.
		c.post("setEntityResourceRights.pfm", "resId", resId, "action", "3", "state", "0",
				"adminRightDefine", "[add]\r\n[update]\r\n[delete]\r\n" + line + "12,0");
		c.post("GetGrantResourceRightsDefine.pfm", "resId", resId);
		assertFalse(c.text("adminRight").contains("<Right>"));
		// a bad definition and a missing resource id
		c.post("setEntityResourceRights.pfm", "resId", resId, "action", "1", "state", "0", "adminRightDefine", "[add]\r\nx[update]\r\n[delete]");
		assertEquals("添加实体资源权限失败", c.text("message"));
		// No resId gives the invalid-resource message.
		c.post("GrantResRightByResource.pfm");
		assertEquals("非法的资源ID", c.text("message"));
		c.post("DelResource.pfm", "id", resId);
	}
}
