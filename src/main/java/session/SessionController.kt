/*
 * Records, in arrival order, the entries given to its handler and the protobuf messages sent on
 * its channel; the channel's queue is concurrent, the handler's list a plain ArrayList.
 */
package session

import com.google.protobuf.MessageLite
import java.util.concurrent.ConcurrentLinkedQueue
import model.Entry

class SessionController {
    val handler = EntryHandler()
    val channel = MessageChannel()

    class EntryHandler {
        // The entries handled, in order.
        val handled = ArrayList<Entry>()

        fun handle(entry: Entry) { handled.add(entry) }
    }

    class MessageChannel {
        // The messages sent, in order.
        val queue = ConcurrentLinkedQueue<MessageLite>()

        fun send(message: MessageLite) { queue.add(message) }
    }
}
