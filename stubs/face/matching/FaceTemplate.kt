// Stand-in for the face-matching SDK's FaceTemplate, which no registry serves: only the members
// that AppUtils.kt calls.
package face.matching

class FaceTemplate {
    val embeddings: MutableList<FaceEmbedding> = ArrayList()
    private var id = 0

    fun setId(id: Int) {
        this.id = id
    }
}
