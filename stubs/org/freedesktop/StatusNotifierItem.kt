// Stand-in for the maker's Linux tray library (org.freedesktop StatusNotifierItem,
// IStatusNotifierItem, IconLoader), which no registry serves: a tray icon over D-Bus with
// dbus-java. It exports an org.kde.StatusNotifierItem object with a com.canonical.dbusmenu menu on
// the session bus and registers it with the desktop's org.kde.StatusNotifierWatcher; the
// constructor throws when there is no session bus or no watcher.
package org.freedesktop

import java.awt.Point
import java.io.InputStream
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

@Suppress("FunctionName")
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface IStatusNotifierItem : DBusInterface {
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)

    class NewStatus(path: String, status: String) : DBusSignal(path, status)

    enum class Category { ApplicationStatus, Communications, SystemServices, Hardware }
}

/** An icon image: width, height and ARGB32 pixels in network byte order, as the tray expects them. */
class Pixmap(@JvmField @Position(0) val width: Int, @JvmField @Position(1) val height: Int, @JvmField @Position(2) val pixels: ByteArray) : Struct()

object IconLoader {
    /** Reads a raw .argb image of the given size. */
    fun loadPixmap(width: Int, height: Int, input: InputStream): Pixmap {
        val pixels = input.readNBytes(width * height * 4)
        require(pixels.size == width * height * 4) { "A $width x $height ARGB image needs ${width * height * 4} bytes, got ${pixels.size}" }
        return Pixmap(width, height, pixels)
    }
}

@Suppress("FunctionName")
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    fun RegisterStatusNotifierItem(service: String)
}

class MenuLayout(
    @JvmField @Position(0) val id: Int,
    @JvmField @Position(1) val properties: Map<String, @JvmSuppressWildcards Variant<*>>,
    @JvmField @Position(2) val children: List<@JvmSuppressWildcards Variant<*>>,
) : Struct()

// dbus-java reads a reply's out-parameter types from the type arguments
class LayoutReply<R, L>(@JvmField @Position(0) val revision: R, @JvmField @Position(1) val layout: L) : Tuple()

class ItemProperties(@JvmField @Position(0) val id: Int, @JvmField @Position(1) val properties: Map<String, @JvmSuppressWildcards Variant<*>>) : Struct()

@Suppress("FunctionName")
@DBusInterfaceName("com.canonical.dbusmenu")
interface DBusMenu : DBusInterface {
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout>
    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties>
    fun GetProperty(id: Int, name: String): Variant<*>
    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
    fun AboutToShow(id: Int): Boolean
}

class StatusNotifierItem(
    id: String,
    title: String,
    category: IStatusNotifierItem.Category,
    icons: List<Pixmap>,
    iconName: String,
    iconThemePath: String,
    private val menu: List<MenuItem>,
) {
    class MenuItem(val label: String, val action: () -> Unit)

    @Volatile
    private var onActivate: (Point) -> Unit = {}

    fun onActivate(handler: (Point) -> Unit) {
        onActivate = handler
    }

    private val connection = DBusConnectionBuilder.forSessionBus().build()

    /** "Active" shows the item in the tray, "Passive" hides it. */
    var status: String = "Active"
        set(value) {
            field = value
            itemProperties["Status"] = Variant(value)
            connection.sendMessage(IStatusNotifierItem.NewStatus(ITEM_PATH, value))
        }

    private val itemProperties = mutableMapOf<String, Variant<*>>(
        "Category" to Variant(category.name),
        "Id" to Variant(id),
        "Title" to Variant(title),
        "Status" to Variant("Active"),
        "IconName" to Variant(iconName),
        "IconThemePath" to Variant(iconThemePath),
        "IconPixmap" to Variant(icons, "a(iiay)"),
        "ItemIsMenu" to Variant(false),
        "Menu" to Variant(DBusPath(MENU_PATH)),
    )

    private val item = object : IStatusNotifierItem, Properties {
        override fun getObjectPath() = ITEM_PATH
        override fun Activate(x: Int, y: Int) = onActivate(Point(x, y))
        override fun SecondaryActivate(x: Int, y: Int) = onActivate(Point(x, y))
        // An empty body: the org.kde.StatusNotifierItem spec has ContextMenu ask the item to show
        // its own context menu, which this stub never does.
        override fun ContextMenu(x: Int, y: Int) {}
        override fun Scroll(delta: Int, orientation: String) {}
        @Suppress("UNCHECKED_CAST")
        override fun <A : Any?> Get(iface: String, name: String): A = itemProperties.getValue(name) as A
        override fun <A : Any?> Set(iface: String, name: String, value: A) {}
        override fun GetAll(iface: String): Map<String, Variant<*>> = if (iface == ITEM_INTERFACE) itemProperties else emptyMap()
    }

    private val menuProperties = mapOf<String, Variant<*>>("Version" to Variant(UInt32(3)), "Status" to Variant("normal"), "TextDirection" to Variant("ltr"))

    // item ids are 1..menu.size; 0 is the root
    private fun properties(itemId: Int): Map<String, Variant<*>> =
        if (itemId == 0) mapOf("children-display" to Variant("submenu")) else mapOf("label" to Variant(menu[itemId - 1].label), "enabled" to Variant(true))

    private val dbusMenu = object : DBusMenu, Properties {
        override fun getObjectPath() = MENU_PATH
        // propertyNames is ignored: every item always comes with all of its properties, whereas
        // com.canonical.dbusmenu lets a caller ask for only the named ones, with an empty list
        // meaning all.
        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout> {
            val children = if (parentId == 0 && recursionDepth != 0) {
                menu.indices.map { Variant(MenuLayout(it + 1, properties(it + 1), emptyList()), "(ia{sv}av)") }
            } else emptyList()
            return LayoutReply(UInt32(1), MenuLayout(parentId, properties(parentId), children))
        }
        // propertyNames is ignored here too, so each id always gets all of its properties rather
        // than only the requested ones that com.canonical.dbusmenu describes.
        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>) =
            ids.filter { it in 0..menu.size }.map { ItemProperties(it, properties(it)) }
        override fun GetProperty(id: Int, name: String): Variant<*> = properties(id).getValue(name)
        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            if (eventId == "clicked" && id in 1..menu.size) menu[id - 1].action()
        }
        override fun AboutToShow(id: Int) = false
        @Suppress("UNCHECKED_CAST")
        override fun <A : Any?> Get(iface: String, name: String): A = menuProperties.getValue(name) as A
        override fun <A : Any?> Set(iface: String, name: String, value: A) {}
        override fun GetAll(iface: String): Map<String, Variant<*>> = menuProperties
    }

    init {
        try {
            connection.exportObject(ITEM_PATH, item)
            connection.exportObject(MENU_PATH, dbusMenu)
            val busName = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
            connection.requestBusName(busName)
            connection.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
                .RegisterStatusNotifierItem(busName)
        } catch (t: Throwable) {
            connection.close()
            throw t
        }
    }

    override fun toString() = "StatusNotifierItem(${connection.uniqueName})"

    private companion object {
        const val ITEM_PATH = "/StatusNotifierItem"
        const val MENU_PATH = "/MenuBar"
        const val ITEM_INTERFACE = "org.kde.StatusNotifierItem"
    }
}
