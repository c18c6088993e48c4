// Marks every hit of term in the page with mark.js and returns how many there are.
function search(term) {
    var hits = 0;
    var marker = new Mark(document.body);
    marker.unmark();
    marker.mark(term, {
        separateWordSearch: false,
        done: function (count) {
            hits = count;
        }
    });
    return hits;
}
