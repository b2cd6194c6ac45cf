// Places each vertex of the 0..1 mesh on the bicubic Bezier surface of controlPointGrid:
// (bands - 1) * 3 + 1 points a side, row-major; position.x runs along a row, position.y across rows.
uniform mat4 projection;
uniform mat4 modelView;
uniform int bands;
uniform vec3 controlPointGrid[{{{bands_grid_size}}}];

attribute vec2 position;
attribute vec4 sourceColor;

varying vec4 color;

vec4 bernstein(float t) {
    float s = 1.0 - t;
    return vec4(s * s * s, 3.0 * s * s * t, 3.0 * s * t * t, t * t * t);
}

void main() {
    int segments = bands - 1;
    int side = segments * 3 + 1;
    vec2 scaled = position * float(segments);
    int column = int(min(floor(scaled.x), float(segments - 1)));
    int row = int(min(floor(scaled.y), float(segments - 1)));
    vec4 alongRow = bernstein(scaled.x - float(column));
    vec4 acrossRows = bernstein(scaled.y - float(row));

    vec3 point = vec3(0.0);
    for (int r = 0; r < 4; r++) {
        for (int c = 0; c < 4; c++) {
            point += acrossRows[r] * alongRow[c] * controlPointGrid[(row * 3 + r) * side + column * 3 + c];
        }
    }

    color = sourceColor;
    gl_Position = projection * modelView * vec4(point, 1.0);
}
