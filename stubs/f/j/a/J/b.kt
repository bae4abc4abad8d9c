// Stand-in for a SQL statement class of an outside SQL library, which no registry serves under
// this name: only the members that AppUtils.kt calls.
package f.j.a.J

class b(private val sql: String, private val arguments: List<Any?>) {
    // The statement's SQL text and its arguments, as f() hands them on.
    class Arguments(private val sql: String, private val arguments: List<Any?>) {
        fun c(): String = sql

        fun b(): List<Any?> = arguments
    }

    fun f(): Arguments = Arguments(sql, arguments)
}
