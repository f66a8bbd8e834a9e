package app.melderix.tv

class Row(val id: String, val title: String, val cards: MutableList<Card>)
