package session

import com.google.protobuf.k_2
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
        val queue = ConcurrentLinkedQueue<k_2>()

        fun send(message: k_2) { queue.add(message) }
    }
}
